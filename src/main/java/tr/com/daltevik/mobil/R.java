package tr.com.daltevik.mobil;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 2130771968;
    }
}
