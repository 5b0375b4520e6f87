package com.mibetro.common.jcservice;

/**
 * The server's answer to one request: the parsed XML response and the binary data that came with
 * it (null when there is none).
 */
public class ServerResponseWrapper {
    public final XmlResponseElement xmlResponse;
    public final byte[] binaryResponse;

    public ServerResponseWrapper(XmlResponseElement xmlResponse, byte[] binaryResponse) {
        this.xmlResponse = xmlResponse;
        this.binaryResponse = binaryResponse;
    }
}
