package com.ec.eccore.util.transform;

import com.ec.eccore.controller.event.ViewEvent;

import java.util.Map;

import org.dom4j.Document;

/**
 * Stand-in for the host framework's screen transformer interface.
 */
public interface IDocumentTransformer {
    Document transform(Document data, Map<String, String> args, ViewEvent viewEvent) throws TransformerException;
}
