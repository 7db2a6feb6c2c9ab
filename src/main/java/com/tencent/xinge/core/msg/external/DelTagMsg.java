package com.tencent.xinge.core.msg.external;

/**
 * Carries the same fields as DelAliasNameMsg (the alias is a tag of its own).
 */
public class DelTagMsg extends DelAliasNameMsg {

	@Override
	public int getType() {
		// Only the type differs from DelAliasNameMsg.
		return ExternalMsg.DEL_TAG_MSG_TYPE;
	}
}
