package com.cisco.voicebrowser;

/**
 * Enumeration class that represents the available resource types.
 * 
 */
enum EResourceType {
	/**
	 * accepted resource type "Data".
	 */
	DATA("data"),
	/**
	 * accepted resource type "Subdialog".
	 */
	SUBDIALOG("subdialog",
			"text/vxml, application/vxml, application/vxml+xml, *; q=.2, */*; q=.2"),

			AUDIO("audio");

			/**
			 * The name of this resource type.
			 */
			String typeName;

			/**
			 * accepted request MIME type (Accept header).
			 */
			private String acceptType;

			/**
			 * ResourceType constructor.
			 * 
			 * @param type
			 *            - resource type.
			 */
			private EResourceType(String type) {
				// With this constructor, acceptType stays null, so getAcceptType returns null for
				// DATA and AUDIO.
				typeName = type;
			}

			/**
			 * ResourceType constructor.
			 * 
			 * @param type
			 *            - resource type.
			 * @param acceptType
			 *            - request MIME type (Accept header).
			 */
			private EResourceType(String type, String acceptType) {
				// For SUBDIALOG, the Accept value gives any type q=.2, so VoiceXML types are
				// preferred over other content.
				this.typeName = type;
				this.acceptType = acceptType;
			}

			/**
			 * Retrieves this resource type name.
			 * 
			 * @return resource type name
			 */
			public String getTypeName() {
				return typeName;
			}

			/**
			 * Retrieves this resource MIME type.
			 * 
			 * @return MIME type (Accept header)
			 */
			public String getAcceptType() {
				return acceptType;
			}
}
