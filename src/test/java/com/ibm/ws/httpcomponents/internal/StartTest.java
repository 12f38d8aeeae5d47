/*
 * Checks that activating HttpClientServiceImpl registers the client's TCP, SSL and HTTP channels
 * and its plain and secure chains. A channel already loaded beforehand is kept as it was. The
 * checks go through the framework returned by getChannelFramework.
 */
package com.ibm.ws.httpcomponents.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.websphere.channelfw.ChannelUtils;
import com.ibm.wsspi.channelfw.ChannelFramework;

import java.util.Hashtable;

import org.junit.Test;

/**
 * Activating the service registers the channels and chains.
 */
public class StartTest {

    @Test
    public void activationRegistersMissingChannelsAndChainsAndKeepsExistingOnes() {
        Hashtable<String, String[]> own = new Hashtable<>();
        // A preloaded TCP channel with an extra property; if activation replaced it, the "mine"
        // property would be gone.
        own.put("channel.HClientTCP", new String[] { "type=TCPOutboundChannel", "mine=yes" });
        ChannelUtils.loadConfig(own);
        HttpClientServiceImpl service = new HttpClientServiceImpl();
        service.activate();
        // Activating a second time must leave the same registrations in place.
        service.activate();
        ChannelFramework cf = service.getChannelFramework();
        assertEquals("yes", cf.getChannel("HClientTCP").get("mine"));
        assertEquals("SSLOutboundChannel", cf.getChannel("HClientSSL").get("type"));
        assertEquals("HTTPOutboundChannel", cf.getChannel("HClientHTTP").get("type"));
        // Channel lists run from the HTTP channel down to TCP.
        assertEquals("HClientHTTP,HClientTCP", cf.getChain("HClientChain").get("channels"));
        assertEquals("HClientHTTP,HClientSSL,HClientTCP", cf.getChain("HClientSecureChain").get("channels"));
        // Only the plain chain's connections can send file channels directly; the SSL layer in the
        // secure chain makes its connections report false.
        assertTrue(cf.getOutboundVCFactory("HClientChain").createConnection().isFileChannelCapable());
        assertFalse(cf.getOutboundVCFactory("HClientSecureChain").createConnection().isFileChannelCapable());
    }
}
