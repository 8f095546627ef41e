/*
 * Part of the stand-in for the app's remote server (see StandInServer): every /api/ endpoint the
 * app calls, and the state they keep (users by device id, whispers and replies, hearts,
 * notifications, private messages, favourite albums, reports, uploaded images). Editorial data
 * (categories, albums, gallery, places, ad, newest version, fonts) comes from stubs/data.json.
 * Replies follow the envelope {success, error, data}; see README's section "The stand-in server (stubs/)".
 */
package standin;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unchecked")
final class Api {

	static final String IMG = "http://image-cdn.example";
	/** Even, since the app's grid hides the last cell of an odd list. */
	private static final int PAGE = 20;
	private static final double NEARBY_KM = 50;

	private static final class User {
		String did, token, nickname, password, quotaDay = "";
		int id, quotaUsed;
		Double lat, lng;
		final Map<String, String> settings = new HashMap<String, String>();
	}

	private static final class Wh {
		int id, parent = -1, likeit, comments, shares, category, topic = -1;
		String mid, did, nickname, content, url, source, loc, city, extra;
		double lat, lng;
		boolean hideGeo, deleted;
		long ts;
	}

	private static final class Msg {
		long id, ts;
		int wid;
		String from, to, text;
		boolean read;
		final Set<String> hiddenFor = new HashSet<String>();
	}

	/** Hearts (type 1) or replies (type 2) on one whisper, for its author. */
	private static final class Act {
		String did;
		int wid, type, count, unread;
		long ts;
	}

	private final Map<String, Object> data;
	private final Map<String, User> users = new HashMap<String, User>();
	/** Oldest first; a whisper's id is its index + 1. */
	private final List<Wh> whispers = new ArrayList<Wh>();
	/** "did wid", oldest first. */
	private final List<String> hearts = new ArrayList<String>();
	private final Map<String, Act> acts = new LinkedHashMap<String, Act>();
	private final List<Msg> msgs = new ArrayList<Msg>();
	/** "did topicId". */
	private final Set<String> favs = new HashSet<String>();
	private final List<String> reports = new ArrayList<String>();
	final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
	private final Random random = new Random();

	Api(Map<String, Object> data) {
		this.data = data;
	}

	Map<String, Object> editorial(String key) {
		return (Map<String, Object>) data.get(key);
	}

	synchronized Map<String, Object> call(String path, Map<String, String> p, Map<String, byte[]> files) {
		String did = str(p, "did");
		User u = did == null ? null : user(did);
		int page = Math.max(1, num(p, "page", 1));
		if (u == null && NEED_DID.contains(path)) {
			return fail("缺少设备号");
		}
		switch (path) {
		case "/api/user/create":
			return userCreate(u, p);
		case "/api/user/update":
			for (String k : new String[] { "has_pin", "setting_push_nearby", "setting_push_everyday_hot",
					"setting_push_like_me", "setting_push_comment_me", "channel" }) {
				if (str(p, k) != null) {
					u.settings.put(k, str(p, k));
				}
			}
			u.nickname = or(str(p, "nickname"), u.nickname);
			u.password = or(str(p, "password"), u.password);
			if (str(p, "lat") != null && str(p, "lng") != null) {
				u.lat = dbl(p, "lat");
				u.lng = dbl(p, "lng");
			}
			return ok(map());
		case "/api/user/unread":
			return unread(u);
		case "/api/user/activity":
			return activity(u, page);
		case "/api/user/whisperlist": {
			List<Wh> l = new ArrayList<Wh>();
			for (Wh w : newest()) {
				if (w.did.equals(did)) {
					l.add(w);
				}
			}
			return list(page(l, page));
		}
		case "/api/user/ilike": {
			List<Wh> l = new ArrayList<Wh>();
			for (int i = hearts.size() - 1; i >= 0; i--) {
				String[] h = hearts.get(i).split(" ");
				Wh w = get(Integer.parseInt(h[1]));
				if (h[0].equals(did) && w != null) {
					l.add(w);
				}
			}
			return list(page(l, page));
		}
		case "/api/user/getResetList":
			return resetList(did);
		case "/api/whisper/hot":
			return hot(page);
		case "/api/whisper/latest":
			return list(page(tops(), page));
		case "/api/whisper/latestEx": {
			// The cursor is the newest id at the first page, so later posts do not shift the pages.
			long ts = num(p, "ts", 0);
			if (ts <= 0) {
				ts = whispers.size();
			}
			List<Wh> l = new ArrayList<Wh>();
			for (Wh w : tops()) {
				if (w.id <= ts) {
					l.add(w);
				}
			}
			Map<String, Object> d = map("data", ws(page(l, page)));
			d.put("ts", ts);
			return ok(d);
		}
		case "/api/whisper/nearby":
		case "/api/whisper/mycity":
			return near(u, p, page, path.endsWith("mycity"));
		case "/api/whisper/commentlist": {
			// every reply on the first page, none after it
			List<Wh> l = new ArrayList<Wh>();
			for (Wh w : newest()) {
				if (w.parent == num(p, "whisper_id", 0) && page == 1) {
					l.add(w);
				}
			}
			return list(l);
		}
		case "/api/whisper/w": {
			Wh w = get(num(p, "wid", 0));
			return w == null ? fail("这张海报已经不存在了") : ok(w(w));
		}
		case "/api/whisper/meta": {
			Wh w = get(num(p, "whisper_id", 0));
			List<Object> l = new ArrayList<Object>();
			if (w != null && topic(w.topic) != null) {
				l.add(topic(topic(w.topic)));
			}
			return ok(map("topics", l));
		}
		case "/api/whisper/heart":
			return heart(did, get(num(p, "whisper_id", 0)));
		case "/api/whisper/report":
			reports.add(did + " whisper " + str(p, "whisper_id") + " " + str(p, "reason") + " " + str(p, "whisper_url"));
			return ok(map());
		case "/api/whisper/delete": {
			Wh w = get(num(p, "whisper_id", 0));
			if (w == null || !w.did.equals(did)) {
				return fail("只能删除自己发布的海报");
			}
			w.deleted = true;
			Wh parent = get(w.parent);
			if (parent != null) {
				parent.comments = Math.max(0, parent.comments - 1);
			}
			return ok(map());
		}
		case "/api/whisper/logShareCount": {
			Wh w = get(num(p, "whisper_id", 0));
			if (w != null) {
				w.shares++;
			}
			return ok(map());
		}
		case "/api/whisper/post":
			return post(u, p, files.get("file"));
		case "/api/whisper/uploadSource":
			return files.get("file") == null ? fail("没有收到图片") : ok(map("url", store(files.get("file"))));
		case "/api/category/li": {
			List<Object> l = new ArrayList<Object>();
			for (List<Object> c : (List<List<Object>>) data.get("categories")) {
				Map<String, Object> m = map("id", c.get(0));
				m.put("name", c.get(1));
				m.put("logo_url", IMG + "/img/cat" + c.get(0));
				l.add(m);
			}
			return ok(l);
		}
		case "/api/category/hotWhisperList":
		case "/api/category/whisperList":
		case "/api/topic/hotWhisperList":
		case "/api/topic/whisperList":
			return groupList(path, p, page);
		case "/api/topic/square": {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> t : page((List<Map<String, Object>>) data.get("topics"), page)) {
				l.add(topic(t));
			}
			return ok(map("data", l));
		}
		case "/api/topic/liPromo":
			return ok(promoTopics(Integer.MAX_VALUE));
		case "/api/topic/getTopicsByDid": {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> t : (List<Map<String, Object>>) data.get("topics")) {
				if (favs.contains(did + " " + t.get("id"))) {
					l.add(topic(t));
				}
			}
			return ok(l);
		}
		case "/api/topic/addTopicToDid":
		case "/api/topic/removeTopicFromDid":
		case "/api/topic/checkUserTopic": {
			if (topic(num(p, "topic_id", 0)) == null) {
				return fail("专辑不存在");
			}
			String key = did + " " + num(p, "topic_id", 0);
			if (path.endsWith("checkUserTopic")) {
				return ok(favs.contains(key));
			}
			if (path.endsWith("addTopicToDid")) {
				favs.add(key);
			} else {
				favs.remove(key);
			}
			return ok(map());
		}
		case "/api/promo/leftAdBlock": {
			Map<String, Object> ad = editorial("ad");
			if (ad == null) {
				return ok(map("hasad", false));
			}
			Map<String, Object> d = map("img_url", IMG + "/img/ad.jpg");
			d.putAll(ad);
			Map<String, Object> r = map("hasad", true);
			r.put("data", d);
			return ok(r);
		}
		case "/api/activity91/get":
			return ok(map("status", data.get("activity91")));
		case "/api/message/checkMessageQuota": {
			String err = messageError(u, p);
			return err != null ? fail(err) : ok(map("quota", quota(u) - u.quotaUsed));
		}
		case "/api/message/send":
			return send(u, p);
		case "/api/message/delete":
			for (Msg m : conversation(did, str(p, "user_did"), num(p, "whisper_id", 0))) {
				m.hiddenFor.add(did);
			}
			if ("1".equals(str(p, "report"))) {
				reports.add(did + " messages " + str(p, "user_did") + " " + str(p, "whisper_id"));
			}
			return ok(map());
		case "/api/message/li":
			return conversations(u, page);
		case "/api/message/detail": {
			List<Msg> l = conversation(did, str(p, "user_did"), num(p, "whisper_id", 0));
			Collections.reverse(l);
			List<Object> rows = new ArrayList<Object>();
			for (Msg m : page(l, page)) {
				if (m.to.equals(did)) {
					m.read = true;
				}
				Map<String, Object> r = map("id", m.id);
				r.put("direction", m.from.equals(did) ? 0 : 1);
				r.put("message", m.text);
				r.put("created_timestamp", m.ts);
				rows.add(r);
			}
			return ok(map("data", rows));
		}
		case "/api/image/tagList": {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> g : gallery()) {
				l.add(g.get("tag"));
			}
			return ok(l);
		}
		case "/api/image/byTag":
		case "/api/image/search":
			return images(path.endsWith("byTag") ? str(p, "tag") : str(p, "keyword"), path.endsWith("byTag"), page);
		case "/api/image/text2img": {
			List<Object> l = new ArrayList<Object>();
			String text = or(str(p, "content"), "");
			for (Map<String, Object> g : gallery()) {
				if (matches(g, text, true)) {
					for (int n = 1; n <= 3; n++) {
						l.add(img(g, n));
					}
				}
			}
			return ok(map("imgs", l));
		}
		case "/api/location/parse":
			return parseLocation(dbl(p, "lat"), dbl(p, "lng"));
		default:
			return fail("没有这个接口: " + path);
		}
	}

	/** Reports ("did whisper id reason url" or "did messages other wid") and share counts by whisper id. */
	synchronized Map<String, Object> records() {
		Map<String, Object> shares = map();
		for (Wh w : whispers) {
			shares.put("" + w.id, w.shares);
		}
		Map<String, Object> r = map("reports", new ArrayList<Object>(reports));
		r.put("shares", shares);
		return r;
	}

	private static final Set<String> NEED_DID = new HashSet<String>(java.util.Arrays.asList("/api/user/create",
			"/api/user/update", "/api/user/unread", "/api/user/activity", "/api/user/whisperlist", "/api/user/ilike",
			"/api/user/getResetList", "/api/whisper/heart", "/api/whisper/delete", "/api/whisper/post",
			"/api/topic/getTopicsByDid", "/api/topic/addTopicToDid", "/api/topic/removeTopicFromDid",
			"/api/topic/checkUserTopic", "/api/message/checkMessageQuota", "/api/message/send", "/api/message/delete",
			"/api/message/li", "/api/message/detail"));

	// ---- users, notifications, messages

	private User user(String did) {
		User u = users.get(did);
		if (u == null) {
			u = new User();
			u.did = did;
			u.id = 1000 + users.size();
			users.put(did, u);
		}
		return u;
	}

	private Map<String, Object> userCreate(User u, Map<String, String> p) {
		if (u.token == null) {
			u.token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		}
		u.settings.put("channel", str(p, "channel"));
		u.settings.put("ver", str(p, "ver"));
		Map<String, Object> d = map("token", u.token);
		d.put("id", "" + u.id);
		// the profile /api/user/update keeps (the app reads none of it; a device can read it back)
		d.putAll(u.settings);
		d.put("nickname", u.nickname);
		d.put("password", u.password);
		d.putAll(editorial("version"));
		return ok(d);
	}

	private Map<String, Object> unread(User u) {
		int m = 0, a = 0;
		for (Msg msg : msgs) {
			if (msg.to.equals(u.did) && !msg.read && !msg.hiddenFor.contains(u.did)) {
				m++;
			}
		}
		for (Act act : acts.values()) {
			if (act.did.equals(u.did) && get(act.wid) != null) {
				a += act.unread;
			}
		}
		Map<String, Object> d = map("m", m);
		d.put("a", a);
		return ok(d);
	}

	private void act(Wh w, int type, String actor) {
		if (w.did.equals(actor)) {
			return;
		}
		Act a = acts.remove(w.did + " " + w.id + " " + type);
		if (a == null) {
			a = new Act();
			a.did = w.did;
			a.wid = w.id;
			a.type = type;
		}
		a.count++;
		a.unread++;
		a.ts = now();
		acts.put(w.did + " " + w.id + " " + type, a);
	}

	private Map<String, Object> activity(User u, int page) {
		List<Act> l = new ArrayList<Act>();
		for (Act a : acts.values()) {
			if (a.did.equals(u.did) && get(a.wid) != null) {
				l.add(0, a);
			}
		}
		List<Object> rows = new ArrayList<Object>();
		for (Act a : page(l, page)) {
			Map<String, Object> r = map("whisper", w(get(a.wid)));
			r.put("user_count", a.count);
			r.put("unread_count", a.unread);
			r.put("activity_type", a.type);
			r.put("created_timestamp", a.ts);
			rows.add(r);
			a.unread = 0;
		}
		return ok(map("data", rows));
	}

	private Map<String, Object> heart(String did, Wh w) {
		if (w == null) {
			return fail("这张海报已经不存在了");
		}
		if (hearts.contains(did + " " + w.id)) {
			return ok(map("isdup", true));
		}
		hearts.add(did + " " + w.id);
		w.likeit++;
		act(w, 1, did);
		return ok(map("isdup", false));
	}

	private int quota(User u) {
		String today = LocalDate.now().toString();
		if (!today.equals(u.quotaDay)) {
			u.quotaDay = today;
			u.quotaUsed = 0;
		}
		return ((Number) data.get("message_quota")).intValue();
	}

	private String messageError(User u, Map<String, String> p) {
		String to = str(p, "user_did");
		if (to == null || get(num(p, "whisper_id", 0)) == null) {
			return "这张海报已经不存在了";
		}
		if (to.equals(u.did)) {
			return "无法给自己发送私信";
		}
		return quota(u) - u.quotaUsed <= 0 ? "今日的私信配额已经用完了" : null;
	}

	private Map<String, Object> send(User u, Map<String, String> p) {
		String err = messageError(u, p);
		if (err == null && str(p, "message") == null) {
			err = "发送的内容不能为空";
		}
		Map<String, Object> r;
		Map<String, Object> echo = map();
		if (str(p, "tmp_id") != null) {
			echo.put("tmp_id", Long.valueOf(str(p, "tmp_id")));
		}
		if (err != null) {
			r = fail(err);
			r.putAll(echo);
			return r;
		}
		Msg m = new Msg();
		m.id = msgs.size() + 1;
		m.wid = num(p, "whisper_id", 0);
		m.from = u.did;
		m.to = str(p, "user_did");
		m.text = str(p, "message");
		m.ts = now();
		msgs.add(m);
		user(m.to);
		u.quotaUsed++;
		echo.put("id", m.id);
		echo.put("created_timestamp", m.ts);
		return ok(echo);
	}

	/** Messages about one whisper between two users that did has not deleted, oldest first. */
	private List<Msg> conversation(String did, String other, int wid) {
		List<Msg> l = new ArrayList<Msg>();
		for (Msg m : msgs) {
			if (m.wid == wid && !m.hiddenFor.contains(did)
					&& (m.from.equals(did) && m.to.equals(other) || m.to.equals(did) && m.from.equals(other))) {
				l.add(m);
			}
		}
		return l;
	}

	private Map<String, Object> conversations(User u, int page) {
		// conversation key -> its messages, the most recently active conversation first
		Map<String, List<Msg>> convs = new LinkedHashMap<String, List<Msg>>();
		for (int i = msgs.size() - 1; i >= 0; i--) {
			Msg m = msgs.get(i);
			if ((m.from.equals(u.did) || m.to.equals(u.did)) && !m.hiddenFor.contains(u.did)) {
				String other = m.from.equals(u.did) ? m.to : m.from;
				String key = m.wid + " " + other;
				if (!convs.containsKey(key)) {
					convs.put(key, new ArrayList<Msg>());
				}
				convs.get(key).add(0, m);
			}
		}
		List<Object> rows = new ArrayList<Object>();
		for (List<Msg> l : page(new ArrayList<List<Msg>>(convs.values()), page)) {
			Msg first = l.get(0), last = l.get(l.size() - 1);
			User source = user(first.from), target = user(first.to);
			String other = first.from.equals(u.did) ? first.to : first.from;
			int unread = 0;
			for (Msg m : l) {
				if (m.to.equals(u.did) && !m.read) {
					unread++;
				}
			}
			Map<String, Object> r = map("message", last.text);
			r.put("direction", source == u ? 0 : 1);
			r.put("source_user", or(source.nickname, "匿名"));
			r.put("target_user", or(target.nickname, "匿名"));
			r.put("created_timestamp", last.ts);
			r.put("unread_message_count", unread);
			r.put("whisper_url", whispers.get(first.wid - 1).url);
			r.put("user_id", "" + u.id);
			r.put("related_user_id", "" + user(other).id);
			r.put("whisper_id", first.wid);
			r.put("to_did", other);
			rows.add(r);
		}
		return ok(map("data", rows));
	}

	// ---- whispers

	private Wh get(int id) {
		Wh w = id >= 1 && id <= whispers.size() ? whispers.get(id - 1) : null;
		return w == null || w.deleted ? null : w;
	}

	/** Every whisper and reply not deleted, newest first. */
	private List<Wh> newest() {
		List<Wh> l = new ArrayList<Wh>();
		for (int i = whispers.size() - 1; i >= 0; i--) {
			if (!whispers.get(i).deleted) {
				l.add(whispers.get(i));
			}
		}
		return l;
	}

	/** Top-level whispers (no replies), newest first: what the feeds list. */
	private List<Wh> tops() {
		List<Wh> l = new ArrayList<Wh>();
		for (Wh w : newest()) {
			if (w.parent == -1) {
				l.add(w);
			}
		}
		return l;
	}

	private List<Wh> byHeat(List<Wh> l) {
		// stable: newer first among equals
		Collections.sort(l, (a, b) -> (b.likeit + b.comments) - (a.likeit + a.comments));
		return l;
	}

	private Map<String, Object> post(User u, Map<String, String> p, byte[] image) {
		Wh parent = get(num(p, "comment_to_id", -1));
		if (image == null || image.length == 0) {
			return fail("没有收到海报图片");
		} else if (str(p, "content") == null) {
			return fail("海报内容不能为空");
		} else if (num(p, "comment_to_id", -1) != -1 && parent == null) {
			return fail("回复的海报已经不存在了");
		}
		Wh w = new Wh();
		w.id = whispers.size() + 1;
		w.mid = Integer.toString(w.id, 36) + Integer.toString(random.nextInt(1 << 20), 36);
		w.did = u.did;
		w.nickname = or(str(p, "nickname"), or(u.nickname, "匿名"));
		w.content = str(p, "content");
		w.url = store(image);
		w.source = or(str(p, "source_url"), "");
		w.loc = or(str(p, "location_str"), "未知地点");
		w.hideGeo = num(p, "hide_geo", 0) == 1;
		if (str(p, "lat") != null && str(p, "lng") != null) {
			w.lat = dbl(p, "lat");
			w.lng = dbl(p, "lng");
			Map<String, Object> place = nearest(w.lat, w.lng);
			w.city = place == null ? null : (String) place.get("city");
		}
		w.category = category(num(p, "category_id", 0)) != null ? num(p, "category_id", 0) : 0;
		w.topic = topic(num(p, "topic_id", -1)) != null ? num(p, "topic_id", -1) : -1;
		w.extra = "isauto=" + str(p, "isauto") + " source_tag=" + str(p, "source_tag");
		w.ts = now();
		if (parent != null) {
			w.parent = parent.id;
			parent.comments++;
			act(parent, 2, u.did);
		}
		whispers.add(w);
		return ok(w(w));
	}

	private String store(byte[] image) {
		String path = "/up/" + (uploads.size() + 1) + ".jpg";
		uploads.put(path, image);
		return IMG + path;
	}

	private Map<String, Object> w(Wh w) {
		Map<String, Object> m = map("id", w.id);
		m.put("mid", w.mid);
		m.put("did", w.did);
		m.put("nickname", w.nickname);
		m.put("content", w.content);
		m.put("whisper_url", w.url);
		m.put("likeit", w.likeit);
		m.put("comment_count", w.comments);
		m.put("created_timestamp", w.ts);
		m.put("hs_created_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(w.ts * 1000)));
		m.put("location_str", w.hideGeo ? "隐藏地点" : w.loc);
		m.put("lat", w.hideGeo ? 0.0 : w.lat);
		m.put("lng", w.hideGeo ? 0.0 : w.lng);
		m.put("comment_to_id", w.parent);
		m.put("category_id", w.category);
		m.put("category_name", w.category == 0 ? "" : category(w.category).get(1));
		m.put("source_url", w.source);
		return m;
	}

	private List<Object> ws(List<Wh> l) {
		List<Object> r = new ArrayList<Object>();
		for (Wh w : l) {
			r.add(w(w));
		}
		return r;
	}

	private Map<String, Object> list(List<Wh> l) {
		return ok(map("data", ws(l)));
	}

	private Map<String, Object> hot(int page) {
		List<Wh> l = page(byHeat(tops()), page);
		Map<String, Object> d = map("data", ws(l));
		// Albums go on the first page only, each at a position the app can insert at.
		d.put("topics", page == 1 ? promoTopics(l.size()) : new ArrayList<Object>());
		return ok(d);
	}

	private Map<String, Object> near(User u, Map<String, String> p, int page, boolean cityMode) {
		Double lat = str(p, "lat") != null ? dbl(p, "lat") : u == null ? null : u.lat;
		Double lng = str(p, "lng") != null ? dbl(p, "lng") : u == null ? null : u.lng;
		final Map<String, Object> place = lat == null || lng == null ? null : nearest(lat, lng);
		List<Wh> l = new ArrayList<Wh>();
		for (Wh w : tops()) {
			if (w.hideGeo || lat == null || w.lat == 0 && w.lng == 0) {
				continue;
			}
			if (cityMode ? place != null && place.get("city").equals(w.city) : km(lat, lng, w.lat, w.lng) <= NEARBY_KM) {
				l.add(w);
			}
		}
		if (!cityMode) {
			final double la = lat == null ? 0 : lat, ln = lng == null ? 0 : lng;
			Collections.sort(l, (a, b) -> Double.compare(km(la, ln, a.lat, a.lng), km(la, ln, b.lat, b.lng)));
		}
		Map<String, Object> d = map("data", ws(page(l, page)));
		d.put("city_str", place == null ? "" : place.get("city"));
		return ok(d);
	}

	private Map<String, Object> resetList(String did) {
		List<Wh> own = new ArrayList<Wh>(), others = new ArrayList<Wh>();
		for (Wh w : tops()) {
			(w.did.equals(did) ? own : others).add(w);
		}
		Collections.shuffle(own, random);
		Collections.shuffle(others, random);
		List<Wh> l = new ArrayList<Wh>(others.subList(0, Math.min(others.size(), own.isEmpty() ? 10 : 9)));
		if (!own.isEmpty()) {
			l.add(own.get(0));
		}
		if (l.size() < 10) {
			return fail("海报还不够多，暂时无法找回安全码");
		}
		Collections.shuffle(l, random);
		return ok(ws(l));
	}

	// ---- categories and albums

	private List<Object> category(int id) {
		for (List<Object> c : (List<List<Object>>) data.get("categories")) {
			if (((Number) c.get(0)).intValue() == id) {
				return c;
			}
		}
		return null;
	}

	private Map<String, Object> topic(int id) {
		for (Map<String, Object> t : (List<Map<String, Object>>) data.get("topics")) {
			if (((Number) t.get("id")).intValue() == id) {
				return t;
			}
		}
		return null;
	}

	private List<Wh> members(boolean ofTopic, int id) {
		List<Wh> l = new ArrayList<Wh>();
		for (Wh w : tops()) {
			if ((ofTopic ? w.topic : w.category) == id) {
				l.add(w);
			}
		}
		return l;
	}

	private Map<String, Object> topic(Map<String, Object> t) {
		int id = ((Number) t.get("id")).intValue();
		Map<String, Object> j = map("id", id);
		j.put("name", t.get("name"));
		j.put("description", t.get("description"));
		j.put("iseditor", t.containsKey("iseditor") ? t.get("iseditor") : 0);
		j.put("ispromo", t.containsKey("promo") ? 1 : 0);
		j.put("position", t.containsKey("promo") ? t.get("promo") : 0);
		j.put("status", 1);
		j.put("promo_url", IMG + "/img/topic" + id + "_promo.jpg");
		j.put("cover_url", IMG + "/img/topic" + id + "_cover.jpg");
		List<Wh> l = members(true, id);
		j.put("whispers", ws(l.subList(0, Math.min(3, l.size()))));
		return j;
	}

	/** Promoted albums by position; the k-th is placed no further than n + k. */
	private List<Object> promoTopics(int n) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> t : (List<Map<String, Object>>) data.get("topics")) {
			if (t.containsKey("promo")) {
				l.add(t);
			}
		}
		Collections.sort(l, (a, b) -> ((Number) a.get("promo")).intValue() - ((Number) b.get("promo")).intValue());
		List<Object> r = new ArrayList<Object>();
		for (Map<String, Object> t : l) {
			Map<String, Object> j = topic(t);
			j.put("position", (int) Math.min(((Number) t.get("promo")).longValue(), (long) n + r.size()));
			r.add(j);
		}
		return r;
	}

	private Map<String, Object> groupList(String path, Map<String, String> p, int page) {
		boolean ofTopic = path.startsWith("/api/topic/");
		int id = num(p, ofTopic ? "topic_id" : "category_id", 0);
		if (ofTopic ? topic(id) == null : category(id) == null) {
			return fail(ofTopic ? "专辑不存在" : "分类不存在");
		}
		List<Wh> l = members(ofTopic, id);
		return list(page(path.contains("/hot") ? byHeat(l) : l, page));
	}

	// ---- gallery and places

	private List<Map<String, Object>> gallery() {
		return (List<Map<String, Object>>) data.get("gallery");
	}

	private boolean matches(Map<String, Object> g, String text, boolean textHoldsWord) {
		for (String word : (g.get("tag") + " " + g.get("words")).split(" ")) {
			if (textHoldsWord ? text.contains(word) : word.contains(text) || text.contains(word)) {
				return true;
			}
		}
		return false;
	}

	private Map<String, Object> img(Map<String, Object> g, int n) {
		String name = "g" + gallery().indexOf(g) + "_" + n;
		Map<String, Object> m = map("url", IMG + "/img/" + name + ".jpg");
		m.put("turl", IMG + "/img/" + name + "_t.jpg");
		return m;
	}

	/** An empty page fails, so the app's "fewer than 20, load more" loop ends. */
	private Map<String, Object> images(String word, boolean byTag, int page) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> g : gallery()) {
			if (word != null && (byTag ? word.equals(g.get("tag")) : matches(g, word, false))) {
				for (int n = 1; n <= ((Number) g.get("count")).intValue(); n++) {
					l.add(img(g, n));
				}
			}
		}
		l = page(l, page);
		if (l.isEmpty()) {
			return fail(page == 1 ? "没有找到相关的图片" : "没有更多图片了");
		}
		return ok(map("imgs", l));
	}

	private Map<String, Object> nearest(double lat, double lng) {
		Map<String, Object> best = null;
		for (Map<String, Object> place : (List<Map<String, Object>>) data.get("places")) {
			if (best == null || km(lat, lng, place) < km(lat, lng, best)) {
				best = place;
			}
		}
		return best != null && km(lat, lng, best) <= NEARBY_KM ? best : null;
	}

	/** Places within 10 km, nearest first, then the city. */
	private Map<String, Object> parseLocation(final double lat, final double lng) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>((List<Map<String, Object>>) data.get("places"));
		Collections.sort(l, (a, b) -> Double.compare(km(lat, lng, a), km(lat, lng, b)));
		Set<String> names = new LinkedHashSet<String>();
		for (Map<String, Object> place : l) {
			if (km(lat, lng, place) <= 10) {
				names.add((String) place.get("name"));
			}
		}
		Map<String, Object> place = nearest(lat, lng);
		if (place != null) {
			names.add((String) place.get("city"));
		}
		Map<String, Object> d = map("addresses", new ArrayList<Object>(names));
		d.put("city", place == null ? "" : place.get("city"));
		return ok(d);
	}

	private static double km(double lat, double lng, Map<String, Object> place) {
		return km(lat, lng, ((Number) place.get("lat")).doubleValue(), ((Number) place.get("lng")).doubleValue());
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.toRadians(lat1), b = Math.toRadians(lat2);
		double h = Math.pow(Math.sin((b - a) / 2), 2)
				+ Math.cos(a) * Math.cos(b) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	// ---- helpers

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static <T> List<T> page(List<T> all, int page) {
		long from = (long) (page - 1) * PAGE;
		return from >= all.size() ? new ArrayList<T>()
				: new ArrayList<T>(all.subList((int) from, (int) Math.min(all.size(), from + PAGE)));
	}

	/** A value sent as null arrives as a bare name or an empty value: absent. */
	private static String str(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null || v.isEmpty() ? null : v;
	}

	private static int num(Map<String, String> p, String k, int def) {
		try {
			return str(p, k) == null ? def : (int) Long.parseLong(str(p, k).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static Double dbl(Map<String, String> p, String k) {
		try {
			return Double.valueOf(str(p, k));
		} catch (RuntimeException e) {
			return 0.0;
		}
	}

	private static String or(String v, String def) {
		return v == null || v.isEmpty() ? def : v;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Map<String, Object> ok(Object data) {
		return map("success", true, "data", data);
	}

	static Map<String, Object> fail(String error) {
		return map("success", false, "error", error);
	}
}
