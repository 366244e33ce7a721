// Stand-in for the game server's API, not its real code: the model an entity wears. Its private
// fields are found by reflection, so their names and types matter.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class ModelComponent {
    private static final ComponentType<ModelComponent> TYPE = new ComponentType<>(null);
    private final Model model;
    /** Set when clients need the component again; the stand-in has no clients. */
    private boolean isNetworkOutdated;

    public ModelComponent(Model model) {
        this.model = model;
    }

    public static ComponentType<ModelComponent> getComponentType() {
        return TYPE;
    }

    public Model getModel() {
        return model;
    }

    /** A model definition of the asset pack, as one entity wears it. */
    public static class Model {
        private final String name;
        private float scale = 1;

        private Model(String name) {
            this.name = name;
        }

        /**
         * The definition Server/Models/**&#47;name.json of the asset pack on the classpath; fails
         * for a name the pack lacks.
         */
        public static Model load(String name) {
            try (Stream<Path> files = Files.walk(Path.of(Model.class.getClassLoader().getResource("Server/Models").toURI()))) {
                if (files.noneMatch(f -> f.getFileName().toString().equals(name + ".json"))) {
                    throw new IllegalArgumentException("No model definition " + name);
                }
                return new Model(name);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }

        public String getName() {
            return name;
        }

        public float getScale() {
            return scale;
        }
    }
}
