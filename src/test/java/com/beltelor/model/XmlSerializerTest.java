package com.beltelor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlSerializerTest {
    private Object read(String xml) throws Exception {
        return new XmlSerializer().readObject(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void readsMessagesWithGroupSender() throws Exception {
        List<Message> list = (List<Message>) read("<list>"
                + "<Message id=\"m-1\" timestamp=\"1700000000000\" trustLevel=\"1\">"
                + "<sender name=\"Team\" userID=\"g1\"><isGroup>true</isGroup></sender>"
                + "<recipient name=\"Ann\" userID=\"u-1\"><address>tel:15551230001</address></recipient>"
                + "<location lat=\"1.5\" lon=\"2.5\" accuracy=\"10.0\"/></Message>"
                + "<Message id=\"m-2\" timestamp=\"1700000000001\" trustLevel=\"4\">"
                + "<sender name=\"Bob\" userID=\"u-2\"/><recipient name=\"Ann\" userID=\"u-1\"/><unknown/></Message>"
                + "</list>");
        assertEquals(2, list.size());
        Message group = list.get(0);
        assertTrue(group.getSender().isGroup());
        assertEquals("g1", group.getUserID());
        assertEquals("Ann", group.getReplyTo("u-2").getName());
        assertTrue(group.getRecipient().getAddresses().contains("tel:15551230001"));
        assertEquals(2.5, group.getLocation().lon, 0);
        assertFalse(list.get(1).getSender().isGroup());
        assertEquals(4, (int) list.get(1).getRecipientTrustLevel());
    }

    @Test
    public void readsAmbiguousAnswer() throws Exception {
        AmbiguousRecipientException e = (AmbiguousRecipientException) read("<AmbiguousRecipientException><contacts>"
                + "<ContactResolution name=\"Dan\" userID=\"u-4\" lastCheckin=\"1700000000000\" senderTrustLevel=\"1\"/>"
                + "<ContactResolution name=\"Dana\" userID=\"u-5\" lastCheckin=\"1700000000001\" senderTrustLevel=\"4\"/>"
                + "</contacts></AmbiguousRecipientException>");
        assertEquals(2, e.getContacts().size());
        assertEquals("u-5", e.getContacts().get(1).getResolvedID());
        assertEquals(4, (int) e.getContacts().get(1).getSenderTrustLevel());
        assertEquals(1700000000000L, e.getContacts().get(0).getLastCheckin());
    }
}
