package com.zalsabex.sdk;

/**
 * Fields are set only through Builder. Title, description and source default to empty strings, and
 * url and data default to null.
 */
public class Message {
	protected int type = 0;
	protected String url;
	protected String title = "";
	protected int flags = 0;
	protected byte[] data = null;
	protected int size = 0;
	protected String description = "";
	protected String source = "";
	
	/**
	 * Default constructor.
	 */
	public Message() {
		
	}
	
	/**
	 * Get URL of the message, if any exists.
	 * @return	URL of the message. null if none.
	 */
	public String getUrl() {
		return this.url;
	}
	
	/**
	 * Get flags of the message.
	 * @return	Flags of the message.
	 */
	public int getFlags() {
		return this.flags;
	}
	
	/** 
	 * Get the actual data segment of the message, if any exists.
	 * @return	Data in bytes. null if none.
	 */
	public byte[] getData() {
		return this.data;
	}
	
	/**
	 * Get title of the message.
	 * @return	Title of the message.
	 */
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * Get description of the message.
	 * @return	Description of the message.
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Get type of the message.
	 * @return Type of the message.
	 */
	public int getType() {
		return this.type;
	}

	/**
	 * Builder class for {@link Message}.
	 */
	public static class Builder {
		/**
		 * Message being built.
		 */
		private final Message msg;
		
		/**
		 * Constructor for Builder.
		 * 
		 * @param type	Type of the message.
		 * @param data	Data used for constructing
		 * @param flags	Flags for the message.
		 */
		public Builder(int type, byte[] data, int flags) {
			this.msg = new Message();
			this.msg.type = type;
			// The array is stored as given and getData returns that same array, so later changes
			// to it show in the message.
			this.msg.data = data;
			this.msg.flags = flags;
			// Size comes from data.length, so data must not be null here. The url constructor
			// leaves size at 0.
			this.msg.size = data.length;
		}
		
		/**
		 * Constructor for Builder.
		 * 
		 * @param type	Type of the message.
		 * @param url	URL used for constructing.
		 * 
		 * @param flags Flags for the message.
		 */
		public Builder(int type, String url, int flags) {
			this.msg = new Message();
			this.msg.type = type;
			this.msg.url = url;
			this.msg.flags = flags;
		}
		
		/**
		 * Construct the message.
		 */
		public Message build() {
			// Each call returns the same instance, so setters used after build still change
			// messages already returned.
			return msg;
		}
		
		/**
		 * Set the title of this message.
		 */
		public Builder setTitle(String title) {
			this.msg.title = title;
			return this;
		}
		
		/**
		 * Set the description of this message.
		 */
		public Builder setDescription(String description) {
			this.msg.description = description;
			return this;
		}
		
		/**
		 * Set the source of this message.
		 */
		public Builder setSource(String source) {
			this.msg.source = source;
			return this;
		}
	}
}
