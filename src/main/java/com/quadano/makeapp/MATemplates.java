package com.quadano.makeapp;

import android.net.Uri;

/** templates: downloads an app file (type 1) or a page template (type 2) from the backend. */
public class MATemplates {
    private final WvCustom wv;

    public MATemplates(WvCustom wv) {
        this.wv = wv;
    }

    /** Message: type and file (a .makeapp name on the server's download folder). */
    public String translateTemplates(String message) {
        MyUtils mutl = wv.pageHolder.mutl;
        Integer type = mutl.getJsonFieldInteger("templates", message, "type");
        String file = mutl.getJsonFieldString("templates", message, "file");
        // Only type 1 goes to parPath. Any other value, including 0 for a missing type, goes to
        // the template folder. Example: "shop.makeapp" with type 1 is saved as parPath +
        // "shop.makeapp" under the name "shop".
        String dest = (type == 1 ? mutl.parPath : mutl.pageTemplatePath) + file;
        wv.pageHolder.downloadFileNow(wv.pageHolder.regServer + "download/" + Uri.encode(file), dest,
                file.replace(".makeapp", ""), type.toString());
        return "ok";
    }
}
