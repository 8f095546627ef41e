package fm.huisheng.hsnewapp;

import com.umeng.analytics.MobclickAgent;

/**
 * Usage events, handed to the analytics client. Each call only records the event, so it is cheap
 * enough for getView.
 */
public class Statistics {

    /**
     * Page views. The label names the page or tab.
     */
    public enum PageView {
        SpecificPage, MainPage, TopicPage, CategoryPage;

        public void event(String label) {
            send("PageView_" + name(), label);
        }
    }

    /**
     * Button clicks. The label names the button.
     */
    public enum ButtonClick {
        DetailPage, HotPage, ImageFetchType;

        public void event(String label) {
            send("ButtonClick_" + name(), label);
        }
    }

    /**
     * Counts per whisper. The label is the whisper id.
     */
    public static class NumStat {
        public static void eventWClick(int wid) {
            send("NumStat_WClick", "" + wid);
        }

        public static void eventWViewInList(int wid) {
            send("NumStat_WViewInList", "" + wid);
        }

        public static void eventWViewInDetail(int wid) {
            send("NumStat_WViewInDetail", "" + wid);
        }
    }

    private static void send(String eventId, String label) {
        MobclickAgent.onEvent(AppContext.getContext(), eventId, label);
    }
}
