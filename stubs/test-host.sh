#!/usr/bin/env bash
# Test host, not part of the plugins: lays out what Gradle's ProjectBuilder and the Android Gradle
# plugin look for when the tests run them in-process.
# - $1: a Gradle installation. Maven has copied the gradle-api jar to $1/lib/gradle-api-7.6.jar;
#   Gradle finds its modules by name there, so each module and each jar its classpath properties
#   name gets a link to that one jar, which holds them all.
# - $2: the Android SDK stand-in. Maven has copied an Android API jar to
#   $2/platforms/android-33/android.jar; the rest comes from stubs/android-sdk.
set -euo pipefail
home=$1
sdk=$2
stubs=$(cd "$(dirname "$0")" && pwd)

cd "$home/lib"
mkdir -p plugins
for properties in $(unzip -Z1 gradle-api-7.6.jar | grep -E '^gradle-.*-classpath\.properties$'); do
    module=${properties%-classpath.properties}
    ln -sf gradle-api-7.6.jar "$module-7.6.jar"
    for jar in $(unzip -p gradle-api-7.6.jar "$properties" | sed -n 's/^runtime=//p' | tr ',' ' '); do
        ln -sf gradle-api-7.6.jar "$jar"
    done
done

cp -r "$stubs/android-sdk/." "$sdk/"
