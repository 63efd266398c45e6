#!/usr/bin/env bash
# Puts the classes of the copied support AARs and jars into target/classes, and each AAR's res/ folder and
# manifest under target/android-res/<name>/ for aapt.
set -eu
target=$1
mkdir -p "$target/classes" "$target/android-res"
for f in "$target"/android-libs/*; do
  name=$(basename "${f%.*}")
  case "$f" in
    *.jar) unzip -qo "$f" -x 'META-INF/*' -d "$target/classes" ;;
    *.aar)
      tmp="$target/android-res/$name"
      rm -rf "$tmp"; mkdir -p "$tmp"
      unzip -qo "$f" -d "$tmp"
      [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -x 'META-INF/*' -d "$target/classes"
      for j in "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$target/classes"; done
      rm -rf "$tmp/classes.jar" "$tmp/libs" "$tmp/jni"
      if [ ! -d "$tmp/res" ] || [ -z "$(ls -A "$tmp/res")" ]; then rm -rf "$tmp"; fi ;;
  esac
done
