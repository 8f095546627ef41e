/*
 * Wraps a JSON response body of the form success/error/data and answers questions about it through
 * Jackson. The constructor parses the body once into a root tree, and every later query reads that
 * tree. The getters turn a subtree back into text and map it onto a TypeReference the caller
 * supplies. A null body leaves both fields null, while an unparsable body leaves only the root
 * null, and the query methods use that difference to choose their defaults. Parse and mapping
 * failures are printed and become false or null instead of exceptions.
 */
package fm.huisheng.hsnewapp.api;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ApiResponse<T> {

	/**
	 * Non-null exactly when the constructor received non-null content, so it also serves as a "had
	 * a body" flag.
	 */
	private ObjectMapper mObjectMapper = null;
	/**
	 * Null when the content was null or failed to parse.
	 */
	private JsonNode mRootNode = null;

	public static ApiResponse<Void> generateSuccessDoNothing() {
		// The success value is the string "true"; isSuccess compares asText, so a JSON string
		// "true" and a boolean true both pass.
		return new ApiResponse<Void>("{\"success\": \"true\"}");
	}

	public static ApiResponse<Void> generateFailureWithReason(String reason) {
		// the reason is escaped so it cannot alter the surrounding JSON
		return new ApiResponse<Void>("{\"success\": \"false\", \"error\" : \""
				+ " " + new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(reason))) + "\"}");
	}

	public ApiResponse(String content) {
		if (content != null) {
			mObjectMapper = new ObjectMapper();
			mObjectMapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			try {
				mRootNode = mObjectMapper.readValue(content, JsonNode.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public boolean isSuccess() {
		boolean isSuccessful = false;
		if (mObjectMapper != null) {
			JsonNode node = null;
			if (mRootNode != null) {
				node = mRootNode.get("success");
			}
			if (node != null) {
				// A boolean true and the string "true" both give asText "true"; anything else,
				// such as "1" or "yes", counts as failure.
				isSuccessful = node.asText().equals("true");
			}
		}
		return isSuccessful;
	}

	public boolean hasReason() {
		// without a mapper there was no content, which counts as a reason
		boolean hasReason = true;
		if (mObjectMapper != null) {
			JsonNode reason = null;
			if (mRootNode != null) {
				reason = mRootNode.get("error");
			}
			hasReason = reason != null;
		}
		return hasReason;
	}

	public String getReason() {
		if (!hasReason()) {
			return "";
		}
		if (mObjectMapper == null) {
			return "网络请求错误!";
		}
		// The node's toString is returned, so a text error x comes back as "x" with its JSON
		// quotes included.
		return "" + mRootNode.get("error");
	}

	public boolean hasData() {
		boolean hasData = false;
		if (mObjectMapper != null) {
			JsonNode data = null;
			if (mRootNode != null) {
				data = mRootNode.get("data");
			}
			hasData = (data != null);
		}
		return hasData;
	}

	@SuppressWarnings("unchecked")
	public T getData(TypeReference typeRef) {
		T data = null;

		if (hasData()) {
			try {
				data = (T) mObjectMapper.readValue("" + mRootNode.get("data"),
						typeRef);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return data;
	}
	
	@SuppressWarnings("unchecked")
	public T getArray(TypeReference typeRef) {
		T data = null;

		// null or unparsable content has nothing to read
		if (mObjectMapper == null || mRootNode == null) {
			return data;
		}
		try {
			data = (T) mObjectMapper.readValue(mRootNode.toString(), typeRef);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return data;
	}

	@SuppressWarnings("unchecked")
	public T getDataWithKey(TypeReference typeRef, String key) {
		T data = null;

		// Null when data is absent or has no member named key, for example when data is an array
		// or a plain value.
		if (hasData() && mRootNode.get("data").get(key) != null) {
			try {
				data = (T) mObjectMapper.readValue(
						mRootNode.get("data").get(key).toString(), typeRef);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return data;
	}
}
