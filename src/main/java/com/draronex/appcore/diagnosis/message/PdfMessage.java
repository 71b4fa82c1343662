package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

/**
 * UI code 23: no PDF viewer could open the file; the UI offers the reader download instead.
 */
public class PdfMessage implements Serializable {
    public String pdfReaderUrl;
}
