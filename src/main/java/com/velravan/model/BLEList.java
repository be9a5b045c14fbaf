/*
 * An ArrayList of BLEDevice under its own name, adding no behaviour.
 */
package com.velravan.model;

import java.util.ArrayList;

public class BLEList extends ArrayList<BLEDevice>
{
}
