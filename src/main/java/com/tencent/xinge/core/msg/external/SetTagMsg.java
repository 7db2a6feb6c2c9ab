package com.tencent.xinge.core.msg.external;

import org.json.JSONObject;

/**
 * Carries the same fields as SetAliasNameMsg (the alias is a tag of its own).
 */
public class SetTagMsg extends SetAliasNameMsg {

	public SetTagMsg(String packageName, JSONObject tagsMap, String appKey) {
		super(packageName, tagsMap, appKey);
	}

	@Override
	public int getType() {
		// Only the type differs from SetAliasNameMsg.
		return ExternalMsg.SET_TAG_MSG_TYPE;
	}
}
