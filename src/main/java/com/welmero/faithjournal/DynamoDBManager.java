/*
 * Declares an empty DynamoDBManager class with no fields or methods.
 */
package com.welmero.faithjournal;

public class DynamoDBManager {

}
