/*
 * Declares an empty class with no members or behavior.
 */
package com.lantetor.navcastslibrary.media

class OfflineMediaNotificationManager
