@echo off
rem dir2dex2.bat <jar> <dex>: converts a jar of classes to a dex with dex2jars jar2dex (in yanclouddev.jar).
java -cp "%~dp0..\yanclouddev.jar" com.googlecode.dex2jar.tools.Jar2Dex -f -o %2 %1
