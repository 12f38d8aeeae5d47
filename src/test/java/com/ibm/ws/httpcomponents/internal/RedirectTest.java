/*
 * Checks how the client follows redirects from handlers on the shared server and, in some tests,
 * on a second server. run returns the status plus the body text, and failure returns the cause of
 * the ClientProtocolException. seen lists every request that any server received, in order, so
 * each followed redirect adds two entries: the redirect and its target.
 */
package com.ibm.ws.httpcomponents.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.http.HttpResponse;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.RedirectException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

/**
 * Following redirects.
 */
public class RedirectTest extends ServerTestBase {

    /** Executes and gives status and body. */
    private static String run(HttpUriRequest request) throws IOException {
        HttpResponse response = client().execute(request);
        // HEAD responses and unfollowed redirects may have no entity; an empty body keeps the
        // result as the status and a space.
        String body = (null == response.getEntity()) ? "" : EntityUtils.toString(response.getEntity());
        return response.getStatusLine().getStatusCode() + " " + body;
    }

    /** The cause of a failed execute. */
    private static Throwable failure(HttpUriRequest request) {
        return assertThrows(ClientProtocolException.class, () -> client().execute(request)).getCause();
    }

    @Test
    public void getFollowsARedirectOnTheSameConnection() throws IOException {
        handle("/final", 200, "arrived");
        handle("/302", 302, "moved away", "Location", url("/final"));
        assertEquals("200 arrived", run(new HttpGet(url("/302"))));
        // The 302 and the follow-up came from one remote address, so the redirect reused the
        // connection.
        assertEquals(this.seen.get(0).getRemoteAddress(), this.seen.get(1).getRemoteAddress());
    }

    @Test
    public void whichStatusesAndMethodsAreFollowed() throws IOException {
        handle("/final", 200, "arrived");
        for (int status : new int[] { 301, 302, 303, 307 }) {
            handle("/" + status, status, "", "Location", url("/final"));
        }
        assertEquals("200 arrived", run(new HttpGet(url("/301"))));
        assertEquals("200 arrived", run(new HttpGet(url("/307"))));
        // Two entries per followed call put the HEAD to /302 at 4 and its follow-up at 5, which
        // stays a HEAD.
        assertEquals("200 ", run(new HttpHead(url("/302"))));
        assertEquals("HEAD", this.seen.get(5).getRequestMethod());
        HttpPost post = new HttpPost(url("/303"));
        post.setEntity(new StringEntity("form"));
        assertEquals("200 arrived", run(post));
        // A POST answered with 303 is followed as a GET without the body, so no Content-Type
        // reaches /final.
        assertEquals("GET", this.seen.get(7).getRequestMethod());
        assertNull(this.seen.get(7).getRequestHeaders().getFirst("Content-Type"));
        HttpPost post302 = new HttpPost(url("/302"));
        post302.setEntity(new StringEntity("form"));
        // A POST answered with 302 is not followed, and the 302 comes back as it is.
        assertEquals("302 ", run(post302));
        HttpGet unfollowed = new HttpGet(url("/302"));
        unfollowed.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
        assertEquals("302 ", run(unfollowed));
    }

    @Test
    public void anotherTargetDropsCredentialsAndCookies() throws IOException {
        HttpServer other = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        handle(other, "/final", 200, "there");
        handle("/final", 200, "here");
        // /away points to the other server with an absolute URL, and /near points to the same
        // server with a relative one.
        handle("/away", 302, "", "Location", url(other, "/final"));
        handle("/near", 302, "", "Location", "/final");
        for (String path : new String[] { "/away", "/near" }) {
            HttpGet get = new HttpGet(url(path));
            get.addHeader("Authorization", "Basic eDp5");
            get.addHeader("Cookie", "a=b");
            run(get);
        }
        Headers away = this.seen.get(1).getRequestHeaders();
        Headers near = this.seen.get(3).getRequestHeaders();
        // Entry 1 is the follow-up on the other server and must not get the Authorization or
        // Cookie header. Entry 3 stays on the first server, keeps both, and has the relative
        // location resolved against it.
        assertNull(away.getFirst("Authorization"));
        assertNull(away.getFirst("Cookie"));
        assertEquals("Basic eDp5", near.getFirst("Authorization"));
        assertEquals("a=b", near.getFirst("Cookie"));
        assertEquals("/final", this.seen.get(3).getRequestURI().toString());
        HttpGet strict = new HttpGet(url("/near"));
        strict.getParams().setBooleanParameter(ClientPNames.REJECT_RELATIVE_REDIRECT, true);
        // With relative redirects rejected, /near fails with a message about the relative
        // redirect.
        assertTrue(failure(strict).getMessage().contains("Relative redirect"));
    }

    @Test
    public void redirectErrors() throws IOException {
        handle("/nowhere", 302, "");
        handle("/loop", 302, "", "Location", url("/loop"));
        for (int i = 1; i <= 3; i++) {
            handle("/r" + i, 302, "", "Location", url("/r" + (i + 1)));
        }
        // A 302 without a Location header is an error whose message names that header.
        assertTrue(failure(new HttpGet(url("/nowhere"))).getMessage().contains("Location"));
        HttpGet circular = new HttpGet(url("/loop"));
        circular.getParams().setBooleanParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, false);
        assertTrue(failure(circular) instanceof CircularRedirectException);
        HttpGet limited = new HttpGet(url("/r1"));
        // With at most two redirects, /r1 to /r2 to /r3 is allowed and the third 302 fails. The
        // exact class check keeps the subclass CircularRedirectException from passing.
        limited.getParams().setIntParameter(ClientPNames.MAX_REDIRECTS, 2);
        Throwable past = failure(limited);
        assertEquals(RedirectException.class, past.getClass());
        // /r3 is the last request made before the limit stopped the chain.
        assertEquals("/r3", this.seen.get(this.seen.size() - 1).getRequestURI().toString());
    }

    @Test
    public void aLocationWithoutAPortGoesToPort80() throws IOException {
        // A server on port 80 must receive the follow-up, because a Location without a port takes
        // the default port of its scheme.
        HttpServer at80 = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
        handle(at80, "/next", 200, "on 80");
        handle("/away", 301, "", "Location", "http://127.0.0.1/next");
        assertEquals("200 on 80", run(new HttpGet(url("/away"))));
    }
}
