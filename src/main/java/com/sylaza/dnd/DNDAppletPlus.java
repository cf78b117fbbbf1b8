/*
 * Presets the fields inherited from the upload applet in its constructor: identifying text, host,
 * initial page address, properties file name and upload address.
 */
package com.sylaza.dnd;

import unnamed.UploadApplet2;

public class DNDAppletPlus extends UploadApplet2 {
    public DNDAppletPlus() {
        userAgent = "Sample Upload Plus. Version 4.0.2";
        companyName = "Copyright (c) 2008 Sample Works Inc.";
        host = "www.vendor.example/";
        initPageUrl = "http://www.vendor.example/upload/init.html";
        propertiesFileName = "radupload_properties.txt";
        uploadUrl = "http://203.0.113.10/upload.php";
    }
}
