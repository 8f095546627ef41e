/*
 * Holds one post as a serializable value object: text, author nickname, location and coordinates,
 * image URLs, counters, category and feed type. Several getters build display values instead of
 * returning fields as stored. Nickname and content swap '+' for a space and a full-width plus for
 * '+'. Thumbnails come from HSHelper. distanceText measures from the shared WLocation.l fix.
 * Equality and hash use only id and url, so two instances with the same id and url are equal
 * whatever their other fields hold.
 */
package fm.huisheng.hsnewapp.data;

import fm.huisheng.hsnewapp.util.HSHelper;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class W implements Serializable, ShowData
{

	private static final long serialVersionUID = -7968779055918085418L;
	private String nickname, locationStr, url, content, did, hsCreatedTime;
	private int ts, likeit, category_id, id;
	private int commentCount;
	private String mid;
	private WType type;
	/**
	 * Starts at -1 rather than 0 until a setter assigns it.
	 */
	private int commentToId = -1;
	private String category_name;
	private double lat, lng;
	private boolean isShowParent;
	private boolean liked = false;
	private N n = null;

	private String sourceUrl;// 原图url

	public W()
	{
	}

	public enum WType
	{
		WPopular, WLatest, WNearby, WComment, WMine, WCOMMON, WActivity, WLiked, WNone, WSchool,
		WCity
	}

	public boolean isShowParent()
	{
		return isShowParent;
	}

	public void setShowParent(boolean isShowParent)
	{
		this.isShowParent = isShowParent;
	}

	public int getLikeit()
	{
		return likeit;
	}

	public void setLikeit(int likeit)
	{
		this.likeit = likeit;
	}

	public int getCommentCount()
	{
		return commentCount;
	}

	public void setCommentCount(int commentCount)
	{
		this.commentCount = commentCount;
	}

	public int getTs()
	{
		return ts;
	}

	public void setTs(int ts)
	{
		this.ts = ts;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getNickname()
	{
		// The order of the two replacements matters. Example: "a+b＋c" becomes "a b+c"; swapping
		// them would turn the new '+' into a space as well.
		return (nickname != null) ? nickname.replace("+", " ").replace("＋", "+") : nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public String getLocationStr()
	{
		// Treats the literal text "null" like a missing value and returns the fixed fallback
		// label.
		return (locationStr != null && !locationStr.equals("null")) ? locationStr : "未知地点";
	}

	public void setLocationStr(String locationStr)
	{
		this.locationStr = locationStr;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getMid()
	{
		return mid;
	}

	public void setMid(String mid)
	{
		this.mid = mid;
	}

	public String getDid()
	{
		return did;
	}

	public void setDid(String did)
	{
		this.did = did;
	}
	
	public double getLat()
	{
		return lat;
	}

	public void setLat(double lat)
	{
		this.lat = lat;
	}

	public double getLng()
	{
		return lng;
	}

	public void setLng(double lng)
	{
		this.lng = lng;
	}


	public int getCommentToId()
	{
		return commentToId;
	}

	public void setCommentToId(int commentToId)
	{
		this.commentToId = commentToId;
	}

	public String getThumbUrl()
	{
		return HSHelper.getThumb(url);
	}

    public String getThumbUrlNew()
    {
        return HSHelper.getThumb(url, 280, 370);
    }

	public boolean isLiked()
	{
		return liked;
	}

	public void setLiked(boolean liked)
	{
		this.liked = liked;
	}

	public N getN()
	{
		return n;
	}

	public void setN(N n)
	{
		this.n = n;
	}

	public String getContent()
	{
		return content;
	}
	
	public String getDecorateContent()
	{
		// Applies the same two-step substitution as getNickname to the post text.
		return content.replace("+", " ").replace("＋", "+");
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public WType getType()
	{
		return type;
	}

	public void setType(WType type)
	{
		this.type = type;
	}

	public String getHsCreatedTime()
	{
		return hsCreatedTime;
	}

	public void setHsCreatedTime(String hsCreatedTime)
	{
		this.hsCreatedTime = hsCreatedTime;
	}

	public String timeAgo()
	{
		return HSHelper.timeAgo(ts);
	}

	public void heart(){
		// Only raises the local count; liked is left unchanged.
		likeit++;
	}

	public String getCategory_name()
	{
		return category_name;
	}

	public void setCategory_name(String category_name)
	{
		this.category_name = category_name;
	}
	
	public int getCategory_id()
	{
		return category_id;
	}

	public void setCategory_id(int category_id)
	{
		this.category_id = category_id;
	}

	public String getSourceUrl()
	{
		return sourceUrl;
	}
    /**
     *
     * @return 原图缩略图，如果没有原图直接返回空字符串
     */
    public String getThumbSourceUrl()
    {
        // Returns an empty string, not null, when sourceUrl is null or empty. It uses the same 280
        // by 370 size as getThumbUrlNew.
        return (sourceUrl != null && !sourceUrl.equals("")) ? HSHelper.getThumb(sourceUrl, 280, 370) : "";
    }

	public void setSourceUrl(String sourceUrl)
	{
		this.sourceUrl = sourceUrl;
	}

    public String distanceText(){
        String distance = "";
        // Until a fix exists, a fixed label is shown instead of a distance.
        if(WLocation.l == null){
            distance = "附近";
        }else{
            double latHere = WLocation.l.getLatitude();
            double lngHere = WLocation.l.getLongitude();
            distance = HSHelper.gps2distance(latHere, lngHere, lat, lng);
        }
        return distance;
    }

	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals; change both together.
		return new HashCodeBuilder(17, 31).append(id).append(url).toHashCode();
	}

	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if (o != null)
		{
			if (o == this)
			{
				result = true;
			} else if (o instanceof W)
			{
				W w = (W) o;
				// A W with the same id and an equal url, or with both urls null, compares equal.
				result = new EqualsBuilder().append(id, w.id).append(url, w.url).isEquals();
			}
		}
		return result;
	}
}
