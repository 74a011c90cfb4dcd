package com.netease.plugin.cmread.example;

import android.os.Bundle;

import com.netease.plugin.cmread.CMRead;
import com.netease.plugin.cmread.http.CMReadHttpEngine;
import com.netease.plugin.cmread.zip.ZipUtil;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.io.HttpMessageWriter;

/**
 * Does the host app's part: hands in the account and the base domain, then uses the plug-in.
 * Arguments: BASE_DOMAIN ACCOUNT PASSWORD ACCOUNT_TYPE PAGE IMAGE OUT_DIR
 */
public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length != 7) {
            System.err.println("arguments: BASE_DOMAIN ACCOUNT PASSWORD ACCOUNT_TYPE PAGE IMAGE OUT_DIR");
            System.exit(2);
        }
        String baseDomain = args[0];
        String password = args[2];
        CMRead.getInstance().setAccount(args[1], password, Integer.parseInt(args[3]));
        CMRead.getInstance().setBaseDomain(baseDomain);
        File outDir = new File(args[6]).getAbsoluteFile();
        outDir.mkdirs();

        HttpMessageWriter<HttpMessage> writer = new HttpMessageWriter<HttpMessage>() {
            @Override
            public void write(HttpMessage message) {
                for (Header h : message.getAllHeaders()) {
                    System.out.println("progress: " + h.getName() + " = " + h.getValue());
                }
            }
        };
        CMReadHttpEngine engine = CMReadHttpEngine.getInstance();
        Bundle page = engine.doRequest(writer, args[4], null);
        if (page == null) {
            System.out.println("doRequest: no answer");
            return;
        }
        System.out.println("code: " + page.getInt("code"));
        System.out.println("hostName: " + page.getString("hostName"));
        System.out.println("content:\n" + page.getString("content"));

        File pageFile = new File(outDir, "page.txt");
        System.out.println("writeByteFile " + pageFile + ": "
                + ZipUtil.writeByteFile(page.getString("content").getBytes("UTF-8"), pageFile));
        File image = new File(outDir, new File(args[5]).getName());
        System.out.println("doRequestImage " + image + ": " + engine.doRequestImage(baseDomain + args[5], image.getPath()));

        File pageZip = new File(outDir, "page.zip");
        System.out.println("zip " + pageZip + ": " + ZipUtil.zip(pageFile, pageZip, password));
        File dirZip = new File(outDir.getPath() + ".zip");
        ZipUtil.zipDir(outDir.getPath() + File.separator, outDir, dirZip, password);
        System.out.println("zipDir " + dirZip + ": written");

        engine.clearCookieStore();
        System.out.println("logged out");
    }
}
