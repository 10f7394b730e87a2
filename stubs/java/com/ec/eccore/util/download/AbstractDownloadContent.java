package com.ec.eccore.util.download;

import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the host framework's download content: the host inits it with the request
 * parameters and streams what it gives.
 */
public abstract class AbstractDownloadContent {
    public abstract void init(Map parameterMap);

    public abstract InputStream getInputStream();

    public abstract String getContentDisposition();

    public abstract String getContentType();
}
