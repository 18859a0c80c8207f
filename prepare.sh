#!/usr/bin/env bash
# Run by Maven before compiling: fetches Capacitor (npm) and the AndroidX libraries, puts their
# classes in target/classes and links all resources with Debian's aapt into target/android.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
CAP=node_modules/@capacitor/android/capacitor/src/main
T=target/android
# What Capacitor and MainActivity need, with all that those need at run time, as Gradle resolves it
# (AARs unless marked jar), and androidx.test:monitor for Robolectric.
LIBS=(
  androidx.activity:activity:1.9.2 androidx.annotation:annotation-{experimental:1.4.1,jvm:1.8.1:jar}
  androidx.appcompat:appcompat{,-resources}:1.7.0 androidx.arch.core:core-{runtime:2.2.0,common:2.2.0:jar}
  androidx.collection:collection-jvm:1.4.2:jar androidx.concurrent:concurrent-futures:1.1.0:jar
  androidx.coordinatorlayout:coordinatorlayout:1.2.0 androidx.core:core{:1.15.0,-ktx:1.13.0,-splashscreen:1.0.1}
  androidx.{cursoradapter:cursoradapter,customview:customview,drawerlayout:drawerlayout}:1.0.0
  androidx.emoji2:emoji2{,-views-helper}:1.3.0 androidx.fragment:fragment:1.8.4
  androidx.interpolator:interpolator:1.0.0 androidx.lifecycle:lifecycle-common:2.6.2:jar
  androidx.lifecycle:lifecycle-{livedata,livedata-core,process,runtime,viewmodel,viewmodel-savedstate}:2.6.2
  androidx.loader:loader:1.0.0 androidx.profileinstaller:profileinstaller:1.3.1
  androidx.resourceinspection:resourceinspection-annotation:1.0.1:jar androidx.savedstate:savedstate:1.2.1
  androidx.startup:startup-runtime:1.1.1 androidx.swiperefreshlayout:swiperefreshlayout:1.1.0
  androidx.tracing:tracing:1.2.0 androidx.vectordrawable:vectordrawable{,-animated}:1.1.0
  androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.viewpager:viewpager:1.0.0
  androidx.webkit:webkit:1.12.1 org.apache.cordova:framework:10.1.1 androidx.test:monitor:1.8.0
  com.google.guava:listenablefuture:1.0:jar org.jetbrains:annotations:13.0:jar
  org.jetbrains.kotlin:kotlin-stdlib:1.9.25:jar org.jetbrains.kotlinx:kotlinx-coroutines-{android,core-jvm}:1.6.4:jar
)
if [ ! -d $T/libs ]; then
  # Their POMs don't resolve in Maven (AAR dependencies typed jar), so fetch the flat list alone.
  mkdir -p $T
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version>'
    echo '<dependencies>'
    for lib in "${LIBS[@]}"; do
      IFS=: read -r g a v type <<< "$lib"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-aar}</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done
    echo '</dependencies></project>'
  } > $T/pom.xml
  mvn -B -q -f $T/pom.xml dependency:copy-dependencies -DoutputDirectory=libs
fi
rm -rf $T/aar $T/r $T/assets && mkdir -p target/classes $T/aar $T/assets $T/r
for f in $T/libs/*; do
  d=$T/aar/$(basename "$f")
  if [[ $f == *.aar ]]; then unzip -qo "$f" -d "$d"; f=$d/classes.jar; fi
  unzip -qo "$f" -d target/classes
done
# Debian's aapt knows API 29: drop what later APIs added, and write aapt2's <id> tags the old way.
rm -rf $T/aar/*/res/*-v31
sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' $T/aar/*/res/values*/*.xml
res=(-S src/main/res -S $CAP/res) pkgs=()
for d in $T/aar/*/res; do
  res+=(-S "$d") pkgs+=("$(grep -o 'package="[^"]*"' "$d/../AndroidManifest.xml" | cut -d'"' -f2)")
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -A $T/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/res.apk -m -J $T/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# androidx.core reads this index, which stands for android:lStar on API 31 and later.
sed -i 's/\( *public static final int ColorStateListItem\)_lStar = \([0-9]*\);/&\n\1_android_lStar = \2;/' \
  $T/r/androidx/core/R.java
