/*
 * Fills in property default values on the incoming document in place through DefaultValueHelper,
 * driven by the transformer args, and returns that same document. Any failure, checked or
 * unchecked, is rethrown as a TransformerException that keeps the original cause.
 */
package com.ec.prod.co.screens.model.web.snd;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.DefaultValueHelper;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.transform.TransformerException;

import java.util.Map;

import org.apache.log4j.Category;
import org.dom4j.Document;

/**
 * Used for the streamNodeDiagram screen. Adds the default values of properties to the document, using the
 * transformer arguments.
 */
public class AddDefaultValuesTransformer implements IDocumentTransformer {
    private Category cat = Category.getInstance(AddDefaultValuesTransformer.class.getName());

    public Document transform(Document data, Map args, ViewEvent viewEvent) throws TransformerException {    	
        try {            
            // getDocument on a dom4j Document returns the document itself, so the helper edits
            // exactly the object that is returned.
            DefaultValueHelper.addDefaultValues(data.getDocument(), args);
            return data;
        } catch (Exception ex) {
            throw new TransformerException("AddDefaultValues transform failed, exception message is "
                    + ex.getMessage(), ex);
        }

    }
}
