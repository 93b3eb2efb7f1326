/*
 * Empty class with no fields or methods, so it carries no data.
 */
package com.telredex.packet.pts;

public class ProjectItem {


}
