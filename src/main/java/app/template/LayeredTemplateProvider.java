/*
 * Looks up templates in two layers: the in-memory provider first, then the database provider. A
 * hit in the database is stored in memory for later calls. addAll and copyTo touch only the memory
 * layer.
 */
package app.template;

import java.util.Iterator;
import java.util.Map;

import json.JsonTemplate;

import org.json.JSONObject;

public class LayeredTemplateProvider implements TemplateProvider {

    private final InMemoryTemplateProvider memoryProvider;
    private TemplateProvider dbProvider;

    public LayeredTemplateProvider(InMemoryTemplateProvider inMemoryProvider, TemplateProvider dbProvider) {
        this.memoryProvider = inMemoryProvider;
        this.dbProvider = dbProvider;
    }

    /**
     * Each entry goes through put, so an id already in memory is overwritten by the parsed
     * template.
     */
    public final void addAll(Map<String, JsonTemplate> parsed) {
        Iterator it = parsed.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry next = (Map.Entry) it.next();
            this.memoryProvider.put((String) next.getKey(), (JsonTemplate) next.getValue());
        }
    }

    public final void copyTo(Map<String, JsonTemplate> target) {
        this.memoryProvider.copyInto(target);
    }

    /**
     * A miss is not cached: each lookup of an id absent from both layers queries dbProvider again
     * and returns null. getOrThrow turns that null into an exception.
     */
    @Override
    public JsonTemplate get(String templateId) {
        JsonTemplate memoryTemplate = this.memoryProvider.get(templateId);
        if (memoryTemplate == null) {
            // Fall back to the database and cache the result in memory
            memoryTemplate = this.dbProvider.get(templateId);
            if (memoryTemplate == null) {
                return null;
            }
            this.memoryProvider.put(templateId, memoryTemplate);
        }
        return memoryTemplate;
    }

    @Override
    public JsonTemplate getOrThrow(String templateId, JSONObject json) {
        return TemplateResolver.resolve(this, templateId, json);
    }
}
