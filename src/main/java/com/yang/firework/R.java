package com.yang.firework;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {}

        public static final int backgroundImage = 2130903093;
        public static final int plistFile = 2130903331;
        public static final int texture = 2130903452;
    }

    public static final class raw {
        private raw() {}

        public static final int particle_frag = 2131623953;
        public static final int particle_vert = 2131623954;
        public static final int simpe_fragment_shader = 2131623957;
        public static final int simple_vertex_shader = 2131623958;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131689534;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] FireworkView = {2130903093, 2130903331, 2130903452};
        public static final int FireworkView_backgroundImage = 0;
        public static final int FireworkView_plistFile = 1;
        public static final int FireworkView_texture = 2;
    }
}
