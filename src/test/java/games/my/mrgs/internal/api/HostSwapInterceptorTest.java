/*
 * Checks HostSwapInterceptor. It is placed before an interceptor that throws UnknownHostException
 * for every host, so each attempt fails. The test shows that the swap interceptor rewrites each
 * request's host from the HostProvider and moves the provider to its next host after the failure.
 */
package games.my.mrgs.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import games.my.mrgs.TestSupport;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostSwapInterceptorTest {

    @Test
    public void unknownHostMovesRequestsToTheNextHost() throws Exception {
        TestSupport.resetService();
        HostProvider provider = new HostProvider();
        List<String> tried = new ArrayList<>();
        // stands in for the DNS lookup, which fails for every host
        Interceptor noDns = chain -> {
            // Records the host each attempt was sent to, which shows that the request's own
            // other-api host was replaced.
            tried.add(chain.request().url().getHost());
            throw new UnknownHostException(chain.request().url().getHost());
        };
        RestClient client = new RestClient(null, 1000, 1000, Arrays.asList(new HostSwapInterceptor(provider), noDns));
        HttpRequest request = new HttpRequest.Builder().url("https://other-api.example.org/transfer?appId=1").build();

        // After the first failure, the provider's current host is mrgs.mg-inf.com. The second
        // attempt then went to mrgs-api.mg-inf.com, the mrgs-api form of that host.
        execute(client, request);
        assertEquals("mrgs.mg-inf.com", provider.getCurrentHost());
        execute(client, request);
        assertEquals(Arrays.asList("mrgs-api.my.games", "mrgs-api.mg-inf.com"), tried);
    }

    private static void execute(RestClient client, HttpRequest request) throws Exception {
        try {
            client.newCall(request).execute();
            // Reaching fail means the call returned normally instead of passing
            // UnknownHostException up.
            fail();
        } catch (UnknownHostException expected) {
        }
    }
}
