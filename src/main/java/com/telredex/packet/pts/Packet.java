/*
 * Adds toPacket, which turns a received envelope string back into a packet holding its data as the
 * class named in type.
 */
package com.telredex.packet.pts;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The shop and SNS servers' packet: the same {"type": runtime class name, "data": ...} envelope as
 * com.telredex.packet.iad.Packet, carrying this package's data types.
 */
public class Packet<T> extends com.telredex.packet.iad.Packet<T> {

	public Packet(T src) {
		super(src);
	}

	public static Packet<?> toPacket(String strPacket) throws Exception {
		JsonObject packet = JsonParser.parseString(strPacket).getAsJsonObject();
		String type = packet.get("type").getAsString();
		// The class is loaded through this class's loader without running its static initializers,
		// and Gson then builds data as that class. Malformed JSON, a missing type or an unknown
		// name throws to the caller.
		Class<?> dataClass = Class.forName(type, false, Packet.class.getClassLoader());
		return new Packet<Object>(new Gson().fromJson(packet.get("data"), dataClass));
	}
}
