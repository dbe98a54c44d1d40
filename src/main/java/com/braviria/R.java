package com.braviria;

public final class R {
   private R() {}

   public static final class id {
      public static final int content_frame = 2131362115;
      public static final int root = 2131362816;
      public static final int video_view = 2131363166;
      public static final int web_view = 2131363201;

      private id() {}
   }

   public static final class layout {
      public static final int braviria_activity_layout = 2131558447;
      public static final int braviria_fragment_ads_layout = 2131558448;
      public static final int braviria_web_view = 2131558449;

      private layout() {}
   }
}
