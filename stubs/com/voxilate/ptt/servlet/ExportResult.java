package com.voxilate.ptt.servlet;

import com.thoughtworks.xstream.XStream;

/**
 * Stand-in for the messaging server's own ExportResult class, which cannot be had: only the alias
 * of an export answer, which XmlSerializer registers. No client code reads one.
 */
public class ExportResult {
    public static void processAnnotations(XStream xstream) {
        xstream.alias("ExportResult", ExportResult.class);
    }
}
