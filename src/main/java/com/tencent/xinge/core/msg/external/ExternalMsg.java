/*
 * Frames messages for a byte-stream connection. Subclasses supply a type code and fill or read a
 * JSON body through onEncode and onDecode. encode wraps that body as a flag byte, a 16-bit length
 * and the RC4-encrypted UTF-8 JSON; decode reads the same layout, picks a subclass from the JSON
 * field t and lets it read its fields. Heartbeats skip JSON and travel as the single byte 1 in
 * both directions.
 */
package com.tencent.xinge.core.msg.external;

import com.tencent.xinge.common.Logger;
import com.tencent.xinge.common.SecurityHelper;
import com.tencent.xinge.common.buffer.BufferHelper;
import com.tencent.xinge.core.security.RC4;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ExternalMsg {

	public static final int DEVICE_REGISTER_TYPE = 0;
	
	public static final int DEVICE_REGISTER_RESULT_TYPE = 1;
	
	
	public static final int DEVICE_LOGIN_TYPE = 2;
	
	public static final int DEVICE_LOGIN_RESULT_TYPE = 3;
	
	public static final int DEVICE_LOGOUT_TYPE = 40;
	
	public static final int DEVICE_LOGOUT_RESULT_TYPE = 41;
	
	public static final int APP_REGISTER_TYPE = 4;
	
	public static final int APP_UNREGISTER_TYPE = 42;
	
	public static final int SET_TAG_MSG_TYPE = 20;
	
	public static final int SET_APP_ALIAS_NAME_TYPE = 24;
	
	public static final int DEL_APP_ALIAS_NAME_TYPE = 25;
	
	public static final int DEL_TAG_MSG_TYPE = 23;
		
	public static final int RECEIVE_MESSAGE_RESULT_TYPE = 21;
	
	public static final int REPLY_PUSH_MSG_TYPE = 22;
	
	public static final int HEARTBEAT_TYPE = 1000;
	
	public static final int INVALID_TYPE = -1;
	
	public static final int STATUS_DUPLICATE = -11551;
	
	public abstract int getType();
	
	
	/**
	 * Shared sentinel with type -1 that decode returns for an unknown t value or a body that fails
	 * JSON parsing, unlike null, which decode returns for a bad header or too few bytes.
	 */
	public static ExternalMsg INVALID = new ExternalMsg() {
		@Override
		protected void onEncode(JSONObject jo) throws JSONException {

		}

		@Override
		protected void onDecode(JSONObject jo) throws JSONException {

		}

		@Override
		public int getType() {
			return ExternalMsg.INVALID_TYPE;
		}
	};
	
	
	/**
	 * Flag bits of the header byte. Non-heartbeat frames from encode carry only ENCRYPT_BIT, and
	 * decode rejects a frame whose lowest bit is set unless the whole byte equals 1; for example,
	 * 5 gives null.
	 */
	private static final byte ENCRYPT_BIT = 4;
	
	private static final byte COMPRESS_BIT = 2;
	
    private static final byte HEART_BEAT_BIT = 1;
	
	private static final byte NON_HEART_BEAT_BIT = 0;
	
	private static RC4 encryptRc4 = new RC4("RC4_ENCRYPT_KEY_PLACEHOLDER");
	
	private static RC4 decryptRc4 = new RC4("RC4_DECRYPT_KEY_PLACEHOLDER");
	
	/**
	 * Largest length the unsigned 16-bit header field can hold.
	 */
	public static final int MAX_MSG_LEN = 65535;
	
	/**
	 * The whole heartbeat frame, also compared with the first byte decode reads. encode wraps this
	 * shared array, so the returned buffer must not be written to.
	 */
	private static final byte[] HEART_BEAT_CONTENT = new byte[] {1};
		
	/**
	 * Returns a buffer positioned at 0 and ready to read, or null if the body is too long or any
	 * exception occurs while building it. For example, a 100-byte JSON body gives 103 bytes: 0x04,
	 * then 0x00 0x64, then the encrypted body.
	 */
	public ByteBuffer encode() {
		
		ByteBuffer bb = null;
		
		// 心跳消息
		if (this.getType() == ExternalMsg.HEARTBEAT_TYPE) {
			bb = ByteBuffer.wrap(HEART_BEAT_CONTENT);
		}
		else {
			try {
				JSONObject jo = new JSONObject();
				// The type goes into the body under t, which decode uses to pick the subclass.
				jo.put("t", this.getType());
				onEncode(jo);
				String jstr = jo.toString();
				byte[] content = jstr.getBytes("UTF-8");
				int datalen = content.length;
				
				// the length field in the header is 16 bits wide
				if (datalen > MAX_MSG_LEN) {
					if (Logger.isDebugEnable())
						Logger.e("Too long msg length to send:" + datalen);
					bb = null;
				}
				else {
					bb = ByteBuffer.allocate(datalen + 3);
					// outgoing messages are always encrypted
					byte header = ENCRYPT_BIT;
					bb.put(header);
					
					// Lengths above 32767 wrap to a negative short here; for example, 40000
					// becomes -25536, and decode masks it back to 40000 with & 0xffff.
					bb.putShort((short)datalen);
					
					if (Logger.isDebugEnable())
						Logger.d("Data:" + datalen + "-" + jstr);
					byte[] encrypt_content = encryptRc4.encrypt(content);
					bb.put(encrypt_content);
					
					// flip sets the limit to the bytes written and the position to 0, so the
					// caller reads the frame from its start.
					bb.flip();
				}
			}
			catch(Exception e) {
				Logger.e(e);
				bb = null;
			}
		}

		return bb;
	}
	/**
	 * Reads the header and length from buffer before checking that enough body bytes remain, so a
	 * null return for a short buffer leaves those bytes already consumed. A JSONException from
	 * parsing or from a subclass's onDecode yields INVALID.
	 */
	public static ExternalMsg decode(com.tencent.xinge.common.buffer.Buffer buffer) throws IOException {
		ExternalMsg msg = null;
        byte header = buffer.readByte();
        
        if (header == HEART_BEAT_CONTENT[0]) {
        	if (Logger.isDebugEnable())
        		Logger.i("#####receive HeartbeatMsg result#####");
            msg = new HeartbeatMsg();
        }
        else {
            boolean isNonHeartBeatMsg = (header & HEART_BEAT_BIT) != HEART_BEAT_BIT;
            boolean isCompressed = (header & COMPRESS_BIT) == COMPRESS_BIT;
            boolean isEncrypted = (header & ENCRYPT_BIT) == ENCRYPT_BIT;
            
            if (Logger.isDebugEnable())
            	Logger.i("readableBytes:"  + buffer.readableBytes() + ", isNonHeartBeatMsg:" + isNonHeartBeatMsg
            		+ ",isCompressed:" + isCompressed + ",isEncrypted:" + isEncrypted);
            
            msg = null;
            if (isNonHeartBeatMsg) {
            	short tmp = BufferHelper.readFixInt16(buffer, true);
            	int datalen = tmp;
            	if (tmp < 0)
            		datalen = tmp & 0x0000ffff;
            	
            	if (Logger.isDebugEnable())
            		Logger.d("data length:" + datalen);
            	
                if (buffer.readableBytes() >= datalen) {
                    byte[] content = new byte[datalen];
                    
                    buffer.read(content);
                    
                    byte[] content2;

                    // Decryption runs before decompression, so a header of 6 means the sender
                    // gzipped the JSON first and then encrypted it.
                    if (isEncrypted) {
                    	content2 = decryptRc4.decrypt(content);
                    }
                    else {
                    	content2 = content;
                    }
                    
                    if (isCompressed) {
                    	content2 = SecurityHelper.decodeGZipContent(content2);
                    }
                    
                    try {
						JSONObject jo = new JSONObject(new String(content2, "UTF-8"));
						if (Logger.isDebugEnable())
							Logger.d("receive msg:" + jo.toString());
						
						int type = jo.getInt("t");
						
					    // Only types 1, 3 and 21 produce a message; any other t value returns
					    // INVALID.
					    switch (type)
			            {
					    	case DEVICE_REGISTER_RESULT_TYPE:
					    	{
				                msg = new DeviceRegistrationResult();
				                break;
					    	}
			                case DEVICE_LOGIN_RESULT_TYPE:
			                {
			                    msg = new DeviceLoginResult();
			                    break;
			                }
			               
			                case RECEIVE_MESSAGE_RESULT_TYPE:
			                {
			                	msg = new ReceiveMessageResult();
			                    break;
			                }
			                default:
			                {
			                	if (Logger.isDebugEnable())
			                		Logger.e("Unsupported type:" + type);
			                    return ExternalMsg.INVALID;
			                }
			            }
					    
					    if (msg != null) {
			                msg.onDecode(jo);
			            }
					    
					    return msg;
					}
                    catch(JSONException e) {
                    	Logger.e(e);
                    	msg = ExternalMsg.INVALID;
                    }
				}
                else {
                	if (Logger.isDebugEnable())
                		Logger.e("buffer.readableBytes() < data length");
                    return null;
                }
			}
            else {
            	if (Logger.isDebugEnable())
            		Logger.e("Invalid msg header:" + header);
                return null;
            }
        }
        
        return msg;
	}
	
	protected abstract void onEncode(JSONObject jo) throws JSONException;
	
	protected abstract void onDecode(JSONObject jo) throws JSONException;

}
