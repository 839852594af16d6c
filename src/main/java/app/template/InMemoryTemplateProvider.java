/*
 * Stores templates in memory in a map keyed by id. put overwrites an existing id, and copyInto
 * adds every entry to the caller's map, replacing equal keys there. getOrThrow goes through
 * TemplateResolver, which throws when get returns null.
 */
package app.template;

import collections.Maps;

import java.util.Map;

import json.JsonTemplate;

import org.json.JSONObject;

public final class  InMemoryTemplateProvider implements TemplateProvider {

    private final Map<String, JsonTemplate> templates = Maps.newMap();

    public final void put(String id, JsonTemplate template) {
        this.templates.put(id, template);
    }

    public final void copyInto(Map<String, JsonTemplate> target) {
        target.putAll(this.templates);
    }

    @Override
    public JsonTemplate get(String templateId) {
        return this.templates.get(templateId);
    }

    @Override
    public JsonTemplate getOrThrow(String templateId, JSONObject json) {
        return TemplateResolver.resolve(this, templateId, json);
    }
}
