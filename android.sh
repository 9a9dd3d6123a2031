# Build step run by Maven: copies the androidx AARs alone, without their dependencies, to
# target/aar (their Gradle metadata breaks plain Maven dependencies), unpacks their classes onto
# the class path, packages the app's and the libraries' resources with Debian's aapt and compiles R.
set -e
c=1.7.5 l=2.8.3
aars="androidx.activity:activity:1.9.3 androidx.activity:activity-compose:1.9.3 androidx.activity:activity-ktx:1.9.3
androidx.annotation:annotation-experimental:1.4.1 androidx.arch.core:core-runtime:2.2.0 androidx.autofill:autofill:1.0.0
androidx.compose.animation:animation-android:$c androidx.compose.animation:animation-core-android:$c
androidx.compose.foundation:foundation-android:$c androidx.compose.foundation:foundation-layout-android:$c
androidx.compose.material:material-icons-core-android:$c androidx.compose.material:material-ripple-android:$c
androidx.compose.material3:material3-android:1.3.1 androidx.compose.runtime:runtime-android:$c
androidx.compose.runtime:runtime-saveable-android:$c androidx.compose.ui:ui-android:$c androidx.compose.ui:ui-geometry-android:$c
androidx.compose.ui:ui-graphics-android:$c androidx.compose.ui:ui-text-android:$c androidx.compose.ui:ui-unit-android:$c
androidx.compose.ui:ui-util-android:$c androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1
androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 androidx.graphics:graphics-path:1.0.1
androidx.interpolator:interpolator:1.0.0 androidx.lifecycle:lifecycle-livedata-core:$l androidx.lifecycle:lifecycle-process:$l
androidx.lifecycle:lifecycle-runtime-android:$l androidx.lifecycle:lifecycle-runtime-compose-android:$l
androidx.lifecycle:lifecycle-runtime-ktx-android:$l androidx.lifecycle:lifecycle-viewmodel-android:$l
androidx.lifecycle:lifecycle-viewmodel-ktx:$l androidx.lifecycle:lifecycle-viewmodel-savedstate:$l
androidx.profileinstaller:profileinstaller:1.3.1 androidx.savedstate:savedstate:1.2.1 androidx.savedstate:savedstate-ktx:1.2.1
androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.2.0 androidx.versionedparcelable:versionedparcelable:1.1.1
androidx.compose.ui:ui-test-android:$c androidx.compose.ui:ui-test-junit4-android:$c androidx.test:annotation:1.0.1
androidx.test:core:1.6.1 androidx.test:monitor:1.8.0 androidx.test:runner:1.6.2 androidx.test.espresso:espresso-core:3.6.1
androidx.test.espresso:espresso-idling-resource:3.7.0 androidx.test.ext:junit:1.2.1 androidx.test.services:storage:1.5.0"
mkdir -p target/aar; cd target/aar
if [ ! -f done ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version><build><plugins><plugin>
<artifactId>maven-dependency-plugin</artifactId><version>3.6.1</version><configuration><outputDirectory>${basedir}</outputDirectory><artifactItems>'
    for x in $aars; do IFS=: read g a v <<< $x
      echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type></artifactItem>"; done
    echo '</artifactItems></configuration></plugin></plugins></build></project>'; } > pom.xml
  mvn -q -B dependency:copy
  for a in *.aar; do
    d=${a%.aar}; unzip -qo $a -d $d
    [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -x META-INF/MANIFEST.MF -d ../classes
  done
  # Debian's aapt (API 29) knows neither newer attributes nor the short <id> tag
  sed -i '/android:lStar/d; s|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' */res/values/values.xml
  touch done
fi
res=$(for d in */res; do echo " -S aar/$d"; done)
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' */AndroidManifest.xml | sort -u | paste -sd:)
cd ..; mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res --extra-packages $pkgs \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_
javac -nowarn -d classes $(find r -name '*.java')
