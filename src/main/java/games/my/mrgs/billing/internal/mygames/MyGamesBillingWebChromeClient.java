/*
 * Routes every console message raised by the billing page's JavaScript into the debug log,
 * prefixed with its level, then leaves the return value to the default WebChromeClient handling.
 */
package games.my.mrgs.billing.internal.mygames;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import games.my.mrgs.MRGSLog;

final class MyGamesBillingWebChromeClient extends WebChromeClient {

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        final ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
        final String message = consoleMessage.message();
        MRGSLog.d("MyGamesBillingWebChromeClient#onConsoleMessage " + (level + " - " + message));

        return super.onConsoleMessage(consoleMessage);
    }
}
