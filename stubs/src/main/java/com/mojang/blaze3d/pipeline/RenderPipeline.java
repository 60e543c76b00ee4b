// Stand-in for Blaze3D's RenderPipeline: names how a draw call is rendered; the recording renderer only notes it.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location;
    }
}
