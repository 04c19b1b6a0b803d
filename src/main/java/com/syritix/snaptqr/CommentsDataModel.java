/*
 * Groups one comment's id, message, hash, count and timestamp; the constructor copies each
 * argument into its field unchanged.
 */
package com.syritix.snaptqr;

public class CommentsDataModel {
	
	String id;
	String message;
	String hash;
	String count;
	Long  timestamp;
	
	CommentsDataModel(String _id, String _message, String _hash, String _count, Long _timestamp) {
		this.id = _id;
		this.message = _message;
		this.hash = _hash;
		this.count = _count;
		this.timestamp  = _timestamp;
	}
	
}
