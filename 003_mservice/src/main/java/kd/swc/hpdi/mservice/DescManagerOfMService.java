/*
 * Declares an empty public class with no fields or methods.
 */
package kd.swc.hpdi.mservice;

public class DescManagerOfMService
{
	
}
