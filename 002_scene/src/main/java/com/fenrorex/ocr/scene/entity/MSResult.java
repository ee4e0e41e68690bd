/*
 * Holds the JSON reply of the Microsoft tag request as fastjson fills it by property name.
 * MicrosoftOCRScene.jsonToResult reads only getTags from it, one word per tag.
 */
package com.fenrorex.ocr.scene.entity;

import java.util.List;
import java.util.UUID;

public class MSResult {
    private UUID requestId;
    private MSMetadata metadata;
    private List<MSTag> tags;

    public UUID getRequestId() {
        return requestId;
    }

    public void setRequestId(UUID requestId) {
        this.requestId = requestId;
    }

    public MSMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(MSMetadata metadata) {
        this.metadata = metadata;
    }

    public List<MSTag> getTags() {
        return tags;
    }

    public void setTags(List<MSTag> tags) {
        this.tags = tags;
    }
}
