package com.example.mylibrary;

public final class R {

    public static final class drawable {
        public static final int push_icon = 0x7f0700c8;

        private drawable() {}
    }

    public static final class xml {
        public static final int provider_paths = 0x7f120002;

        private xml() {}
    }

    private R() {}
}
