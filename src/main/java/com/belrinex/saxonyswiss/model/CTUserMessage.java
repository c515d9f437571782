package com.belrinex.saxonyswiss.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.belrinex.saxonyswiss.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message between two community users, parsed from JSON or built through the setters for a new
 * message; parcels carry only the raw JSON text. Messages sort newest first.
 */
public class CTUserMessage implements Parcelable, Comparable<CTUserMessage> {
	private int		id;
	private String	messageSubject;
	private String	messageText;
	private int		sender;
	private String	senderName;
	private int		receiver;
	private int		refId;
	private boolean	read;
	private boolean	answerBlocked;
	private String	time;

	// source JSON object as string to allow to reproduce a new JSONObject for
	// serialization
	private String	rawJSON;

	// constructor for a new message
	public CTUserMessage() {
		createProperties(null);
	}

	// constructor
	public CTUserMessage(Parcel in) {
		readFromParcel(in);
	}

	// constructor
	public CTUserMessage(JSONObject object) {
		// object must not be null here.
		this.rawJSON = object.toString();
		createProperties(object);
	}

	// HELPER
	@Override
	public String toString() {
		return String.format("(id=%s, subject=%s, sender=%s, receiver=%s, read=%s, time=%s)", this.id,
				this.messageSubject, this.sender, this.receiver, this.read, this.time);
	}

	/**
	 * Newer messages come first; messages without a time go last, and equal times fall back to the
	 * higher id first.
	 */
	@Override
	public int compareTo(CTUserMessage another) {
		Date mine = CommonUtils.StringToDate(this.time);
		Date other = CommonUtils.StringToDate(another.time);
		if (mine != null && other != null && !mine.equals(other)) {
			return other.compareTo(mine);
		}
		if (mine != null && other == null) {
			return -1;
		}
		if (mine == null && other != null) {
			return 1;
		}
		return Integer.valueOf(another.id).compareTo(this.id);
	}

	// METHODS FOR PARCELABLE INTERFACE

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		if (this.rawJSON != null) {
			out.writeString(this.rawJSON);
		} else {
			out.writeString("");
		}
	}

	// creates CTUserMessage from Parcel
	public void readFromParcel(Parcel in) {
		this.rawJSON = in.readString();
		JSONObject object = null;

		// parse the stored JSON string
		try {
			object = new JSONObject(this.rawJSON);
		} catch (JSONException e) {
			// do nothing
		}

		createProperties(object);
	}

	public static final Parcelable.Creator<CTUserMessage>	CREATOR	= new Parcelable.Creator<CTUserMessage>() {
																		@Override
																		public CTUserMessage createFromParcel(Parcel in) {
																			return new CTUserMessage(in);
																		}

																		@Override
																		public CTUserMessage[] newArray(int size) {
																			return new CTUserMessage[size];
																		}
																	};

	// PRIVATE HELPER METHODS

	private void createProperties(JSONObject object) {
		if (object != null) {
			this.id = object.optInt("id", 0);
			this.messageSubject = CommonUtils.optString(object, "messageSubject");
			this.messageText = CommonUtils.optString(object, "messageText");
			this.sender = object.optInt("senderId", 0);
			this.senderName = CommonUtils.optString(object, "senderName");
			this.receiver = object.optInt("receiverId", 0);
			this.refId = object.optInt("refId", 0);
			this.read = object.optBoolean("isRead", false);
			this.answerBlocked = object.optBoolean("isAnswerBlocked", false);
			this.time = CommonUtils.optString(object, "time");
		} else {
			this.id = 0;
			this.messageSubject = null;
			this.messageText = null;
			this.sender = 0;
			this.senderName = null;
			this.receiver = 0;
			this.refId = 0;
			this.read = false;
			this.answerBlocked = false;
			this.time = null;
		}
	}

	// SETTER & GETTER METHODS

	public int getId() {
		return this.id;
	}

	public String getMessageSubject() {
		return this.messageSubject;
	}

	public void setMessageSubject(String messageSubject) {
		this.messageSubject = messageSubject;
	}

	public String getMessageText() {
		return this.messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public int getSender() {
		return this.sender;
	}

	public void setSender(int sender) {
		this.sender = sender;
	}

	public String getSenderName() {
		return this.senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public int getReceiver() {
		return this.receiver;
	}

	public void setReceiver(int receiver) {
		this.receiver = receiver;
	}

	public int getRefId() {
		return this.refId;
	}

	public void setRefId(int refId) {
		this.refId = refId;
	}

	public boolean isRead() {
		return this.read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isAnswerBlocked() {
		return this.answerBlocked;
	}

	/**
	 * The message's date as dd.MM.yyyy; null without a readable time.
	 */
	@SuppressLint("SimpleDateFormat")
	public String getDisplayDate() {
		Date date = CommonUtils.StringToDate(this.time);
		return date != null ? new SimpleDateFormat("dd.MM.yyyy").format(date) : null;
	}

	/**
	 * The message's time as HH:mm; null without a readable time.
	 */
	@SuppressLint("SimpleDateFormat")
	public String getDisplayTime() {
		Date date = CommonUtils.StringToDate(this.time);
		return date != null ? new SimpleDateFormat("HH:mm").format(date) : null;
	}
}
