/*
 * Share request and response types. Req writes itself into a Bundle and picks the object
 * identifier and content key from two parallel arrays indexed by mediaType; Resp fills itself from
 * a Bundle. Both report type 2.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk;

import android.os.Bundle;

import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseReq;
import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseResp;

public class SendMessageToWX {

    /**
     * A share: scene 0 chat, 1 moments, 2 favourite; mediaType 0 text, 1 image, 2 web page, 3 music,
     * 4 video; content is the text, the local image path or the URL.
     */
    public static class Req extends BaseReq {
        /**
         * Must stay index-aligned with CONTENT_KEYS, so a new media type needs an entry in both
         * arrays.
         */
        private static final String[] MEDIA_OBJECTS = {"WXTextObject", "WXImageObject", "WXWebpageObject",
                "WXMusicObject", "WXVideoObject"};
        private static final String[] CONTENT_KEYS = {"_wxtextobject_text", "_wximageobject_imagePath",
                "_wxwebpageobject_webpageUrl", "_wxmusicobject_musicUrl", "_wxvideoobject_videoUrl"};
        /**
         * Follows the length of MEDIA_OBJECTS, and ShareAdapter bounds mediaType with it.
         */
        public static final int MEDIA_TYPE_COUNT = MEDIA_OBJECTS.length;

        public int scene;
        public int mediaType;
        public String title;
        public String description;
        public String content;

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public void toBundle(Bundle bundle) {
            // Base fields are written first, then the share fields.
            super.toBundle(bundle);
            bundle.putInt("_wxapi_sendmessagetowx_req_scene", scene);
            bundle.putString("_wxobject_title", title);
            bundle.putString("_wxobject_description", description);
            // Example: mediaType 1 writes the WXImageObject identifier and puts content under
            // "_wximageobject_imagePath". A mediaType outside 0 to 4 throws
            // ArrayIndexOutOfBoundsException.
            bundle.putString("_wxobject_identifier_", "com.tencent.mm.opensdk.modelmsg." + MEDIA_OBJECTS[mediaType]);
            bundle.putString(CONTENT_KEYS[mediaType], content);
        }
    }

    public static class Resp extends BaseResp {

        public Resp(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public int getType() {
            return 2;
        }
    }
}
