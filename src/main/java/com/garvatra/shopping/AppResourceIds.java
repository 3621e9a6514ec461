package com.garvatra.shopping;

public abstract class AppResourceIds {

    public static int appNameResId = 2131951827;

}
