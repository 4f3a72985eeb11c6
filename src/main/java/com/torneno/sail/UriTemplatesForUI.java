/*
 * Collects the URI templates of a list of datatypes and builds a single template string from them.
 * Implementers only supply the templates for each datatype.
 */
package com.torneno.sail;

import com.appian.uri.UriTemplate;
import com.appian.uri.UriTemplateKey;
import com.appian.uri.UriTemplateUtils;
import com.torneno.suiteapi.type.Datatype;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface UriTemplatesForUI {
    List<UriTemplateWithKey> getTemplates(Datatype datatype);

    default String uriTemplatesForDataTypes(List<Datatype> dataTypes) {
        Map<UriTemplateKey, UriTemplate> uriTemplates = new HashMap<>();
        // All templates go into one map by key, so a key repeated across datatypes keeps the last
        // one put; an empty list builds from an empty map.
        dataTypes.forEach(d->{
            List<UriTemplateWithKey> templates = getTemplates(d);
            templates.forEach(t -> {
                uriTemplates.put(t.key, t.template);
            });
        });
        return UriTemplateUtils.buildUriTemplateString(uriTemplates);
    }

    /**
     * Holder pairing a template with its key; its fields are public and not final.
     */
    class UriTemplateWithKey {
        public UriTemplateWithKey(UriTemplateKey key, UriTemplate template) {
            this.key = key;
            this.template = template;
        }

        public UriTemplate template;
        public UriTemplateKey key;
    }
}
