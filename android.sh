# Run by Maven: fetches the androidx AARs to target/aar, unpacks their classes, builds R with aapt.
set -e
c=1.7.5 l=2.8.3
aars="activity:activity:1.9.3 activity:activity-compose:1.9.3 activity:activity-ktx:1.9.3
annotation:annotation-experimental:1.4.1 arch.core:core-runtime:2.2.0 autofill:autofill:1.0.0
compose.animation:animation-android:$c compose.animation:animation-core-android:$c
compose.foundation:foundation-android:$c compose.foundation:foundation-layout-android:$c
compose.material:material-icons-core-android:$c compose.material:material-ripple-android:$c
compose.material3:material3-android:1.3.1 compose.runtime:runtime-android:$c
compose.runtime:runtime-saveable-android:$c compose.ui:ui-android:$c compose.ui:ui-geometry-android:$c
compose.ui:ui-graphics-android:$c compose.ui:ui-text-android:$c compose.ui:ui-unit-android:$c
compose.ui:ui-util-android:$c core:core:1.13.1 core:core-ktx:1.13.1
customview:customview-poolingcontainer:1.0.0 emoji2:emoji2:1.3.0 graphics:graphics-path:1.0.1
interpolator:interpolator:1.0.0 lifecycle:lifecycle-livedata-core:$l lifecycle:lifecycle-process:$l
lifecycle:lifecycle-runtime-android:$l lifecycle:lifecycle-runtime-compose-android:$l
lifecycle:lifecycle-runtime-ktx-android:$l lifecycle:lifecycle-viewmodel-android:$l
lifecycle:lifecycle-viewmodel-ktx:$l lifecycle:lifecycle-viewmodel-savedstate:$l
profileinstaller:profileinstaller:1.3.1 savedstate:savedstate:1.2.1 savedstate:savedstate-ktx:1.2.1
startup:startup-runtime:1.1.1 tracing:tracing:1.2.0 versionedparcelable:versionedparcelable:1.1.1
compose.ui:ui-test-android:$c compose.ui:ui-test-junit4-android:$c test:annotation:1.0.1
test:core:1.6.1 test:monitor:1.8.0 test:runner:1.6.2 test.espresso:espresso-core:3.6.1
test.espresso:espresso-idling-resource:3.7.0 test.ext:junit:1.2.1 test.services:storage:1.5.0"
mkdir -p target/aar; cd target/aar
if [ ! -f done ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version><build><plugins><plugin>
<artifactId>maven-dependency-plugin</artifactId><version>3.6.1</version><configuration><outputDirectory>${basedir}</outputDirectory><artifactItems>'
    for x in $aars; do IFS=: read g a v <<< $x
      echo "<artifactItem><groupId>androidx.$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type></artifactItem>"; done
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
