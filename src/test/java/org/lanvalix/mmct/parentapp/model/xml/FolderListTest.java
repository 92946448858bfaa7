/*
 * Parses a hand-built spaceapi reply with the Simple XML Persister into FolderList, then checks
 * two things: the result code comes through, and the item list keeps only the entries whose
 * accessibility is P or B, in document order.
 */
package org.lanvalix.mmct.parentapp.model.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

public class FolderListTest {

    /** The campus TV lists only the items open to the app ("P" or "B"), as PortalAdapter reads them. */
    @Test
    public void keepsOnlyItemsOpenToTheApp() throws Exception {
        // Item 2 has an unknown value and item 3 has no accessibility element at all, so both are
        // expected to be dropped, leaving items 1 and 4.
        String xml = "<spaceapi><actionresult><action>retrievecampustvfolder</action><resultcode>0</resultcode><message>ok</message></actionresult>"
                + "<itemlist><list>"
                + item("1", "P") + item("2", "X") + item("3", null) + item("4", "B")
                + "</list></itemlist></spaceapi>";
        FolderList list = new Persister().read(FolderList.class, xml);
        assertEquals("0", list.getResultCode());
        assertEquals(2, list.getList().size());
        assertEquals("1", list.getList().get(0).id);
        assertEquals("4", list.getList().get(1).id);
    }

    private static String item(String id, String accessibility) {
        return "<clouditem><id>" + id + "</id><name>n" + id + "</name><mediatype>folder</mediatype>"
                + "<parentid>0</parentid><logicalpath>/n" + id + "</logicalpath>"
                + (accessibility == null ? "" : "<accessibility>" + accessibility + "</accessibility>")
                + "</clouditem>";
    }
}
