/*
 * Declares an empty class with no members or behavior.
 */
package com.lantetor.navcasts.service

class FileServerService
