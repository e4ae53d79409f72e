// Stand-in for Forge's ScreenEvent: only the members this project calls.
package net.minecraftforge.client.event;

public class ScreenEvent {
    public static class Init {
        public static class Post {
        }
    }
    public static class KeyPressed {
        public static class Pre {
        }
    }
    public static class KeyReleased {
        public static class Pre {
        }
    }
    public static class MouseButtonPressed {
        public static class Pre {
        }
    }
    public static class MouseButtonReleased {
        public static class Pre {
        }
    }
    public static class MouseDragged {
        public static class Pre {
        }
    }
    public static class Render {
        public static class Post {
        }
        public static class Pre {
        }
    }
}
