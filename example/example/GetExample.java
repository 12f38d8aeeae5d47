/*
 * An example that plays the host's part: it activates the start, takes a client, sends a GET to
 * the URL given on the command line and prints the status line, the headers and the body.
 */
package example;

import com.ibm.ws.httpcomponents.internal.HttpClientServiceImpl;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Sends one GET and prints the response.
 */
public final class GetExample {

    /** No instances. */
    private GetExample() {
    }

    /**
     * @param args the URL to get
     * @throws Exception when the request fails
     */
    public static void main(String[] args) throws Exception {
        HttpClientServiceImpl service = new HttpClientServiceImpl();
        service.activate();
        HttpResponse response = service.getHttpClient().execute(new HttpGet(args[0]));
        System.out.println(response.getProtocolVersion() + " " + response.getStatusLine().getStatusCode() + " "
                + response.getStatusLine().getReasonPhrase());
        for (Header header : response.getAllHeaders()) {
            System.out.println(header.getName() + ": " + header.getValue());
        }
        System.out.println();
        if (null != response.getEntity()) {
            System.out.print(EntityUtils.toString(response.getEntity()));
        }
    }
}
