/*
 * Declares template lookup by id. get returns null for an unknown id, while getOrThrow turns that
 * case into an exception. Each implementation shown delegates getOrThrow to TemplateResolver.
 * FACTORY exposes the single factory instance, which builds map-backed and empty providers.
 */
package app.template;

import java.util.Map;

import json.JsonTemplate;

import org.json.JSONObject;

public interface TemplateProvider {
    /**
     * The private constructor leaves INSTANCE as the only factory object.
     */
    public static final TemplateProviderFactory FACTORY = TemplateProviderFactory.INSTANCE;

    JsonTemplate get(String templateId);

    JsonTemplate getOrThrow(String templateId, JSONObject json);

    public static final class TemplateProviderFactory {
        static final TemplateProviderFactory INSTANCE = new TemplateProviderFactory();

        private TemplateProviderFactory() {
        }

        /**
         * The map is stored by reference, not copied, so later changes to it show up in lookups.
         */
        public final TemplateProvider fromMap(Map<String, JsonTemplate> map) {
            return new MapTemplateProvider(map);
        }

        /**
         * A new object on each call. Its get always returns null, so its getOrThrow always ends in
         * a throw.
         */
        public final TemplateProvider empty() {
            return new EmptyTemplateProvider();
        }

        public static final class EmptyTemplateProvider implements TemplateProvider {

            EmptyTemplateProvider() {
            }

            @Override
            public JsonTemplate getOrThrow(String templateId, JSONObject json) {
                return TemplateResolver.resolve(this, templateId, json);
            }

            @Override
            public JsonTemplate get(String templateId) {
                return null;
            }
        }

        public static final class MapTemplateProvider implements TemplateProvider {
            final Map<String, JsonTemplate> map;

            MapTemplateProvider(Map<String, JsonTemplate> map) {
                this.map = map;
            }

            @Override
            public JsonTemplate get(String templateId) {
                return this.map.get(templateId);
            }

            @Override
            public JsonTemplate getOrThrow(String templateId, JSONObject json) {
                return TemplateResolver.resolve(this, templateId, json);
            }
        }
    }
}
