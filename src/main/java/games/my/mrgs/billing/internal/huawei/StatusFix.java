/*
 * Copies the fields of an HMS Status into a Parcelable so it can travel inside an Intent extra to
 * HuaweiBillingProxyActivity and survive in that activity's saved state. startResolution launches
 * whichever resolution it carries. writeToParcel and the Parcel constructor must write and read
 * the same four fields in the same order.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public final class StatusFix extends Result implements Parcelable {

    private final int statusCode;
    private final String statusMessage;
    private final Intent resolutionIntent;
    private final PendingIntent resolutionPendingIntent;

    public StatusFix(final Status status) {
        this.statusCode = status.getStatusCode();
        this.statusMessage = status.getStatusMessage();
        this.resolutionIntent = status.getResolutionIntent();
        this.resolutionPendingIntent = status.getResolution();
    }

    /**
     * Prefers the PendingIntent's sender over the plain Intent. Both paths launch with
     * HuaweiBillingProxyActivity.REQUEST_CODE, so the proxy's onActivityResult accepts the result.
     * When neither is set, nothing is started.
     */
    public final void startResolution(final Activity activity) throws IntentSender.SendIntentException {
        if (null != resolutionPendingIntent || null != resolutionIntent) {
            if (resolutionPendingIntent != null) {
                activity.startIntentSenderForResult(resolutionPendingIntent.getIntentSender(), HuaweiBillingProxyActivity.REQUEST_CODE, null, 0, 0, 0);
            } else {
                activity.startActivityForResult(resolutionIntent, HuaweiBillingProxyActivity.REQUEST_CODE);
            }
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.statusCode);
        dest.writeString(this.statusMessage);
        dest.writeParcelable(this.resolutionIntent, flags);
        dest.writeParcelable(this.resolutionPendingIntent, flags);
    }

    /**
     * Reads in exactly writeToParcel's order: int, String, Intent, PendingIntent; reordering
     * either side would misread the parcel.
     */
    StatusFix(final Parcel in) {
        this.statusCode = in.readInt();
        this.statusMessage = in.readString();
        this.resolutionIntent = in.readParcelable(Intent.class.getClassLoader());
        this.resolutionPendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
    }

    public static final Parcelable.Creator<StatusFix> CREATOR = new Parcelable.Creator<StatusFix>() {
        @Override
        public final StatusFix createFromParcel(final Parcel source) {
            return new StatusFix(source);
        }

        @Override
        public final StatusFix[] newArray(final int size) {
            return new StatusFix[size];
        }
    };
}
