// Stand-in for the messaging platform's message type. A message is written as one line,
// "<fully qualified class name> <JSON object>", its JSON holding the fields that are set, each named
// as its field without the leading underscore.
package com.neeve.rog;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;

public interface IRogMessage {
    ObjectMapper JSON = new ObjectMapper()
        .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        .setPropertyNamingStrategy(new PropertyNamingStrategy() {
            @Override
            public String nameForField(final MapperConfig<?> config, final AnnotatedField field, final String name) {
                return name.startsWith("_") ? name.substring(1) : name;
            }
        });

    default String toJsonString() {
        try {
            return JSON.writeValueAsString(this);
        }
        catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns one line into the message it names; throws IllegalArgumentException when it does not parse.
     */
    static IRogMessage fromLine(final String line) {
        final String trimmed = line.trim();
        final int space = trimmed.indexOf(' ');
        try {
            if (space < 0) throw new IllegalArgumentException("expected '<class name> <JSON>'");
            return JSON.readValue(trimmed.substring(space + 1), Class.forName(trimmed.substring(0, space)).asSubclass(IRogMessage.class));
        }
        catch (ClassNotFoundException | ClassCastException | JsonProcessingException e) {
            throw new IllegalArgumentException("cannot parse message line: " + e.getMessage(), e);
        }
    }
}
