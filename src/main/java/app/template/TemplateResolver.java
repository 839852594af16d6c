/*
 * Implements getOrThrow for every provider shown: it returns provider.get(templateId), or throws
 * the error that ParsingErrors.templateNotFound builds from the json and id.
 */
package app.template;

import json.JsonTemplate;
import json.ParsingErrors;

import org.json.JSONObject;

public abstract class TemplateResolver {
    public static JsonTemplate resolve(TemplateProvider provider, String templateId, JSONObject json) {
        JsonTemplate template = provider.get(templateId);
        if (template != null) {
            return template;
        }
        throw ParsingErrors.templateNotFound(json, templateId);
    }
}
