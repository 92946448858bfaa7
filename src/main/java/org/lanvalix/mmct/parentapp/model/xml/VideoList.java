/*
 * Parses a spaceapi response listing video streams: metadatavideostream entries become stream
 * items and clouditem entries become info items, both under metadatavideostreamlist. setList keeps
 * only the streams whose format id contains AOS, so get and size work on that filtered list rather
 * than on the raw response. The list getters return a new empty list when nothing was set, and get
 * returns null only before setList has run.
 */
package org.lanvalix.mmct.parentapp.model.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

@Root(name = "spaceapi", strict = false)
public class VideoList implements ActionResult.OnActionResult {

    @Element(name = "actionresult")
    public ActionResult actionResult;
    private List<VideoStreamItem> videoList;
    private List<VideoStreamInfoItem> videoInfoList;

    /**
     * After setList has run, any index outside 0 to size()-1 throws IndexOutOfBoundsException,
     * since size counts only the kept streams.
     */
    public VideoStreamItem get(int index) {
        if (videoList != null) {
            return videoList.get(index);
        }
        return null;
    }

    @ElementList(inline = true, required = false)
    @Path("metadatavideostreamlist/metadatavideostreamlist")
    public List<VideoStreamItem> getList() {
        if (videoList != null) {
            return videoList;
        }
        return new ArrayList<>();
    }

    @ElementList(inline = true, required = false)
    @Path("metadatavideostreamlist/metadatavideostreamlist")
    public void setList(List<VideoStreamItem> list) {
        // Example: streams with format ids AOS1, X2 and null keep only the first, so size returns
        // 1.
        videoList = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // A case-sensitive substring match, so AOS anywhere in the id is enough.
                if (list.get(i).formatId != null && list.get(i).formatId.contains("AOS")) {
                    videoList.add(list.get(i));
                }
            }
        }
    }

    @ElementList(inline = true, required = false)
    @Path("metadatavideostreamlist/clouditemlist")
    public List<VideoStreamInfoItem> getInfoList() {
        if (videoInfoList != null) {
            return videoInfoList;
        }
        return new ArrayList<>();
    }

    @ElementList(inline = true, required = false)
    @Path("metadatavideostreamlist/clouditemlist")
    public void setInfoList(List<VideoStreamInfoItem> list) {
        // Info items are copied without filtering, so their count and order need not match the
        // filtered stream list; a null argument leaves an empty list.
        videoInfoList = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                videoInfoList.add(list.get(i));
            }
        }
    }

    public int size() {
        if (videoList != null) {
            return videoList.size();
        }
        return 0;
    }

    @Override
    public String getMessage() {
        return actionResult.message;
    }

    @Override
    public String getResultCode() {
        return actionResult.resultCode;
    }

    @Override
    public String toString() {
        return "VideoList [actionResult=" + actionResult + ", videoList="
                + videoList + ", videoInfoList=" + videoInfoList + "]";
    }

    @Root(name = "metadatavideostream", strict = false)
    public static class VideoStreamItem {
        @Element(name = "itemid")
        @Path("metadatavideostreampk")
        public String itemId;
        @Element(name = "formatid")
        @Path("metadatavideostreampk")
        public String formatId;
        @Element
        public String width;
        @Element
        public String height;
        @Element
        public String videostream;
        @Element
        public String path;
        @Element(name = "videostreamencodedurl")
        public String videoStreamEncodedUrl;
    }

    @Root(name = "clouditem", strict = false)
    public static class VideoStreamInfoItem {
        @Element
        public String logicalpath;
        @Element
        public String userid;
        @Element
        public String filesize;
        @Element
        public String name;
        @Element
        public String createdate;
    }
}
