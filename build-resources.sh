#!/usr/bin/env bash
# Run by Maven in target/: unpacks each support-library AAR, puts its classes on the class path
# (test AARs into test-classes) and makes R and resources.ap_ with Debian's aapt.
set -e
base=$1
mkdir -p classes test-classes aar-x generated-sources/r
res=()
for a in aar/*.aar; do
  n=aar-x/$(basename "$a" .aar)
  rm -rf "$n"; mkdir -p "$n"; (cd "$n" && jar xf "../../$a")
  case $n in *androidx.test*) dest=test-classes;; *) dest=classes;; esac
  (cd "$dest" && jar xf "../$n/classes.jar")
  if [ -d "$n/res" ]; then res+=(-S "$n/res"); fi
done
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
