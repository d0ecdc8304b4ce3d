/*
 * Declares the mod's two NeoForge config specs: one for server-side Cableway rules and one for
 * client-side rendering and sound options. Each spec is built once, when the class is first
 * loaded, by handing a fresh ModConfigSpec.Builder to the matching inner class constructor. That
 * constructor defines its values inside nested sections. The resulting holder object and spec are
 * published as static fields. Other code reads the holders' value fields, while each spec object
 * describes the file layout, the defaults and the allowed ranges.
 */
package net.landeno.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only static config state; the private constructor keeps it from being instantiated.
 */
public final class LandenoConfig {
    public static final Server SERVER;
    public static final ModConfigSpec SERVER_SPEC;
    public static final Client CLIENT;
    public static final ModConfigSpec CLIENT_SPEC;

    static {
        // configure runs the constructor against the builder and then builds the spec, so every
        // define call must finish inside the constructor; the Pair keeps the populated holder and
        // its spec together.
        final Pair<Server, ModConfigSpec> server = new ModConfigSpec.Builder().configure(Server::new);
        SERVER = server.getLeft();
        SERVER_SPEC = server.getRight();

        final Pair<Client, ModConfigSpec> client = new ModConfigSpec.Builder().configure(Client::new);
        CLIENT = client.getLeft();
        CLIENT_SPEC = client.getRight();
    }

    private LandenoConfig() {
    }

    public static final class Server {
        public final ModConfigSpec.IntValue minimumWheelDistance;
        public final ModConfigSpec.IntValue maximumWheelDistance;
        public final ModConfigSpec.BooleanValue limitSupportTurns;
        public final ModConfigSpec.IntValue maximumSupportTurnAngle;
        public final ModConfigSpec.BooleanValue enableExperimentalCableSag;
        public final ModConfigSpec.IntValue maximumRouteLinkDistance;

        private Server(ModConfigSpec.Builder builder) {
            // Each push opens a nested section and each pop closes the innermost one, so the keys
            // below land under cableway.connections and cableway.experimental; a missing pop would
            // leave later keys nested in the wrong section.
            builder.comment("Server-side Cableway rules.").push("cableway");

            builder.comment("Rules for creating Cableway Wheel connections.").push("connections");
            // The minimum and maximum wheel distances both accept 1 to 4096 blocks, with defaults
            // of 20 and 256.
            minimumWheelDistance = builder
                    .comment("Minimum three-dimensional distance in blocks between two connected Cableway Wheels.")
                    .defineInRange("minimum_wheel_distance", 20, 1, 4096);
            maximumWheelDistance = builder
                    .comment("Maximum three-dimensional distance in blocks between two connected Cableway Wheels.")
                    .defineInRange("maximum_wheel_distance", 256, 1, 4096);
            limitSupportTurns = builder
                    .comment("Reject connections whose route bends too sharply at a support.")
                    .define("limit_support_turns", true);
            // Accepts 0 to 180 degrees, with a default of 60.
            maximumSupportTurnAngle = builder
                    .comment("Maximum horizontal turn at one support in degrees. Ignored when the limit is disabled.")
                    .defineInRange("maximum_support_turn_angle", 60, 0, 180);
            // The lower bound here is 2, while the wheel-distance bounds start at 1; the default
            // is 20 blocks.
            maximumRouteLinkDistance = builder
                    .comment("Maximum three-dimensional distance in blocks between the two wheels that are joined when linking two existing routes (the cable bridge between them).")
                    .defineInRange("maximum_route_link_distance", 20, 2, 128);
            builder.pop();

            builder.comment("Features that are still being tested. Enable only after backing up a world.")
                    .push("experimental");
            enableExperimentalCableSag = builder
                    .comment("Enable the experimental physical cable-sag simulation and its wheel-menu control.")
                    .define("enable_physical_cable_sag", false);
            builder.pop();

            // Closes the outer cableway section opened at the start of the constructor.
            builder.pop();
        }
    }

    public static final class Client {
        public final ModConfigSpec.BooleanValue alwaysRenderCables;
        public final ModConfigSpec.IntValue cableRenderDistance;
        public final ModConfigSpec.BooleanValue cableTravelSounds;
        public final ModConfigSpec.BooleanValue supportPassSounds;
        public final ModConfigSpec.BooleanValue tobogganLiftSounds;

        /**
         * Builds two top-level sections, rendering and sounds, with no enclosing section as the
         * server spec has.
         */
        private Client(ModConfigSpec.Builder builder) {
            builder.comment("Client-side rendering settings. These do not affect the server.").push("rendering");
            alwaysRenderCables = builder
                    .comment("Render connected cables even when neither endpoint is on screen. Disable this to improve FPS on large cableways.")
                    .define("always_render_cables", true);
            // Accepts 64 to 1024 blocks, with a default of 512.
            cableRenderDistance = builder
                    .comment("Maximum distance in blocks for cable route rendering.")
                    .defineInRange("cable_render_distance", 512, 64, 1024);
            builder.pop();

            builder.comment("Client-side vehicle audio settings.").push("sounds");
            cableTravelSounds = builder
                    .comment("Play the sound of moving cable routes.")
                    .define("cable_travel", true);
            supportPassSounds = builder
                    .comment("Play the support-roller sound as a gondola passes a support.")
                    .define("support_pass", true);
            tobogganLiftSounds = builder
                    .comment("Play the summer-toboggan chain-lift sound for its rider.")
                    .define("toboggan_chain_lift", true);
            builder.pop();
        }
    }
}
