package com.velravan;

// Skeleton: issue 8 writes it.
public class SettingsActivity extends CommonActivity {
}
