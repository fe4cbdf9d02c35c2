package com.example;

public interface Shape {
    int area();
}
