@echo off
rem hytale-launcher-version: 1
rem Starts the server from the Server folder beside this script, passing on the arguments.
set "SCRIPT_DIR=%~dp0"
if "%SCRIPT_DIR:~-1%"=="\" set "SCRIPT_DIR=%SCRIPT_DIR:~0,-1%"
cd /d "%SCRIPT_DIR%\Server" || exit /b 1
java -jar HytaleServer.jar %*
