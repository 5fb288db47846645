/*
 * Part of the stand-in host: the attachment panel of a form. A file still uploading is marked in the
 * page cache under "UploadingAtt" + page id; an uploaded file waits there, not yet saved with the
 * bill, under "TampAttCache" + page id with its upload time.
 */
package kd.bos.host;

import kd.bos.form.IPageCache;

final class Attachments {

    private Attachments() {
    }

    static void attach(HostView view, String file, boolean uploading) {
        IPageCache cache = view.getPageCache();
        if (uploading) {
            cache.put("UploadingAtt" + view.getPageId(), "[{\"name\":\"" + file + "\"}]");
            Transcript.line("uploading " + file);
        } else {
            cache.put("UploadingAtt" + view.getPageId(), null);
            cache.put("TampAttCache" + view.getPageId(), "[{\"name\":\"" + file + "\",\"uploadTime\":" + Clock.today().getTime() + "}]");
            Transcript.line("uploaded " + file);
        }
    }
}
