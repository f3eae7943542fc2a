package com.velvoza.sonidostickers
